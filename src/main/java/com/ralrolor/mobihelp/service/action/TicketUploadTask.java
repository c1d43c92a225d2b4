/*
 * Submits a new support ticket from the device and reports the outcome through broadcasts. execute
 * first checks that the user is logged in. When no API key exists, it registers the user through
 * DeviceRegistrar, and a registration failure ends the request there. Otherwise it posts the
 * subject, description, optional attachment, device info and debug data. handleTicketResponse then
 * checks the reply, stores the created ticket locally and, if auto-reply is on, starts a
 * DelayedReply that calls back into buildAutoReply.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.Strings;
import com.ralrolor.mobihelp.model.Ticket;
import com.ralrolor.mobihelp.data.TicketStore;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.AppUtils;
import com.ralrolor.mobihelp.util.DebugLogStore;
import com.ralrolor.mobihelp.service.NotLoggedInException;
import com.ralrolor.mobihelp.service.helper.DeviceRegistrar;
import com.ralrolor.mobihelp.service.request.SyncRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketUploadTask extends AbstractServiceAction {

	@Override
	public void prepare() {
		// nothing to do
	}

	@Override
	public void execute(Intent action) throws NotLoggedInException {
		ensureLoggedIn();

		SyncRequest ticketRequest = (SyncRequest) this.getRequest();

		DeviceRegistrar deviceRegistrar = new DeviceRegistrar(getContext(), getSession());
		boolean deviceInitError = false;
		// Registration runs only when no API key is stored; otherwise errorCode stays -1 and
		// deviceInitError stays false, so the upload goes ahead.
		boolean register = !deviceRegistrar.hasApiKey();
		int errorCode = -1;
		if (register) {
			errorCode = deviceRegistrar.registerUser(ticketRequest.getUserName(), ticketRequest.getUserEmail());
			deviceInitError = errorCode != 0;			
		}
		
		if(deviceInitError) {
			// sendRegistration returns 50, 30 and 20 unchanged and turns every other failure into
			// -1, so only those three codes reach the listener; -1 gets the generic message alone.
			if ( !(errorCode == 50 || 
					errorCode == 30||
					errorCode == 20) ) {
				notifyUser("com.ralrolor.mobihelp.actions.TicketResponseAction", "Failed to process request");
			} else {
				notifyUser("com.ralrolor.mobihelp.actions.TicketResponseAction","Failed to process request" , errorCode);
			}
		} else {
			ApiRequest request = new ApiRequest("support/mobihelp/tickets?format=json&pt=android&sv=1.4");
			request.useUserAuth();

			request.addParam("helpdesk_ticket[source]", "8");
			request.addParam("helpdesk_ticket[subject]",ticketRequest.getSubject());
			request.addParam("helpdesk_ticket[external_id]", getSession().getDeviceUuid());
			request.addParam("helpdesk_ticket[ticket_body_attributes[description]]",ticketRequest.getDescription());

			// The attachment is sent only for a non-null, non-empty path; buildTicketJson applies
			// the same test.
			if(ticketRequest.getAttachmentPath() != null
					&& !ticketRequest.getAttachmentPath().isEmpty()) {
				request.addParam("helpdesk_ticket[attachments][][resource]",new File(ticketRequest.getAttachmentPath()));
			}

			JSONObject ticketInfo = AppUtils.buildDeviceInfo(getContext());
			addTicketInfo(request,ticketInfo);

			// The device info built above is also the input for the debug data, so one JSON object
			// feeds both parameter sets.
			DebugLogStore log = DebugLogStore.getInstance(getContext());
			request.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][debug_data][resource]",log.buildDebugData(ticketInfo));

			handleTicketResponse(ticketRequest, ApiClient.INSTANCE.post(request));
		}
	}

	/**
	 * getString throws at the first missing key, so the keys after it are not added; the request
	 * is still sent with the parameters added so far.
	 */
	private void addTicketInfo(ApiRequest request, JSONObject ticketInfo) {
		try {
			request.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][app_name]",ticketInfo.getString("app_name"));
			request.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][app_version]",ticketInfo.getString("app_version"));
			request.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][os]",ticketInfo.getString("os"));
			request.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][os_version]",ticketInfo.getString("os_version"));
			request.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][device_make]",ticketInfo.getString("device_make"));
			request.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][device_model]",ticketInfo.getString("device_model"));
			request.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][sdk_version]",ticketInfo.getString("mobihelp_sdk_version"));
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);	
		}
	}

	private void handleTicketResponse(SyncRequest ticketRequest,
			ApiResponse response) {
		// flush is called before the response is examined, whether or not the upload succeeded.
		DebugLogStore.getInstance(getContext()).flush();
		boolean error = checkResponse(response);

		// On error, checkResponse has already notified the user, so nothing more is sent; a
		// JSONException below is only logged and sends no notification.
		if (!error) {
			try {
				// Success needs an ok status, a JSON body and a true success field; a body without
				// that field throws and is logged.
				if (response.isOk() && response.getJson() != null
						&& response.getJson().getBoolean("success")) {
					JSONObject ticketInfo = buildTicketJson(ticketRequest,
							response);
					notifyUser("com.ralrolor.mobihelp.actions.TicketResponseAction",
							"Sent Sucessfully", ticketInfo);
				} else {
					notifyUser("com.ralrolor.mobihelp.actions.TicketResponseAction",
							"Ticket creation failed");
				}
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);	
			}
		}
	}

	/**
	 * Returns true once an error notification has been sent, which tells the caller to stop.
	 */
	private boolean checkResponse(ApiResponse response) {
		// process() sets the success and invalid flags, so it runs before they are read.
		response.process();
		if (!response.isSuccess()) {
			notifyUser("com.ralrolor.mobihelp.actions.TicketResponseAction",
					"No Response Received from Server");
			return true;
		}
		if (response.isInvalid()) {
			notifyUser("com.ralrolor.mobihelp.actions.TicketResponseAction",
					"Invalid configuration");
			return true;
		}
		return false;
	}

	private JSONObject buildTicketJson(SyncRequest ticketRequest,
			ApiResponse response) {
		JSONObject ticketInfo = new JSONObject();
		try {
			// The created ticket sits under ticket.helpdesk_ticket; the attachment path is added
			// before storing so that the local copy keeps the file path.
			JSONObject ticketJson = response.getJson().getJSONObject("ticket").getJSONObject("helpdesk_ticket");
			if(ticketRequest.getAttachmentPath() != null
					&& !ticketRequest.getAttachmentPath().isEmpty()) {
				ticketJson.put("EXTRA_FILE_PATH",ticketRequest.getAttachmentPath());
			}
			TicketStore ticketStore = new TicketStore(getContext());
			ticketStore.insert(ticketJson);
			scheduleReply(ticketStore, ticketJson.getString("display_id"));
			ticketInfo.put("ticket_id", ticketJson.get("display_id"));
			ticketInfo.put("ticket_desc", ticketJson.get("description"));
			ticketInfo.put("tickt_time", ticketJson.get("created_at"));	
		} catch (JSONException e) {
			// When parsing fails partway, the returned object holds only the keys put before the
			// failure, possibly none.
			Log.e("MOBIHELP", "Exception occured", e);	
		}
		// The first-ticket flag is set even when parsing failed above.
		if (!getSession().isFirstTicketSent()) {
			getSession().setFirstTicketSent(true);
		}
		return ticketInfo;
	}

	/**
	 * The display id passed here is what DelayedReply later hands back to buildAutoReply.
	 */
	private void scheduleReply(TicketStore ticketStore, String ticketId) {
		if (getSession().isAutoReplyEnabled()) {
			new Thread(new DelayedReply(this, ticketId, ticketStore)).start();
		}
	}

	/**
	 * Builds the reply locally instead of fetching it: stamped with the current UTC time in RFC
	 * 3339 form, unread, not deleted, marked as replied and carrying the display id of the ticket
	 * it answers.
	 */
	Ticket buildAutoReply(String ticketId) {
		Ticket autoReply = new Ticket();
		autoReply.setDescription(getContext().getString(Strings.mobihelp_autoreply_message));
		autoReply.setDisplayId(ticketId);
		Time time = new Time(Time.TIMEZONE_UTC);
		time.setToNow();
		autoReply.setCreatedAt(time.format3339(false));
		autoReply.setRead(false);
		autoReply.setDeleted(false);
		autoReply.setReplied(true);
		autoReply.setStatus("0");
		return autoReply;
	}

}
