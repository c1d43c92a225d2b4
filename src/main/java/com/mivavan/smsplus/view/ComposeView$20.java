package com.mivavan.smsplus.view;

import com.mivavan.smsplus.util.Util;

class ComposeView$20
  implements AttachmentView$OnAttachmentCallback
{
  final ComposeView composeView;

  ComposeView$20(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  public void onDeleteAttachment()
  {
    // For drafts outside the app's database, the draft id is kept only the first time, while the
    // old id is still negative.
    if ((!this.composeView.group.isSaveToDb()) && (this.composeView.idMmsDraftOld < 0L))
      this.composeView.idMmsDraftOld = this.composeView.mComposing.id;
    this.composeView.deleteFile(this.composeView.mComposing.attachmentData);
    // Every attachment field is reset; an empty content type and an id of -1 mean no attachment.
    this.composeView.mComposing.isMms = false;
    this.composeView.mComposing.attachmentThumb = null;
    this.composeView.mComposing.attachmentBitmap = null;
    this.composeView.mComposing.attachmentData = null;
    this.composeView.mComposing.attachmentCt = "";
    this.composeView.mComposing.attachmentId = -1L;
    this.composeView.updateAttachmentView();
  }

  public void onViewAttachment()
  {
    Util.showAttachImage(this.composeView.context, this.composeView.mComposing);
  }
}
