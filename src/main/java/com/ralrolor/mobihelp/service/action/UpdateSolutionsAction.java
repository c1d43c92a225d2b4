/*
 * Downloads the solution categories, folders and articles when a sync is due, replaces the local
 * SolutionStore contents, and records the sync time in the session. A forced request allows a
 * refresh after five minutes, and an unforced one after a week. A solutions-updated broadcast is
 * sent whether or not anything changed, and a notification is shown only after a successful fetch.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.model.SolutionArticle;
import com.ralrolor.mobihelp.model.SolutionCategory;
import com.ralrolor.mobihelp.model.SolutionSubfolder;
import com.ralrolor.mobihelp.data.SolutionStore;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.service.NotLoggedInException;
import com.ralrolor.mobihelp.service.request.UpdateSolutionsRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSolutionsAction extends AbstractServiceAction {

	/**
	 * Opened in prepare, which must run before execute.
	 */
	private SolutionStore solutionsDb;

	/**
	 * Due when there was never a sync, or when the time since the last one exceeds the period.
	 * Example: with the last sync 600000 ms ago, a forced request is due (600000 > 300000), but an
	 * unforced one is not (600000 < 604800000).
	 */
	private boolean isUpdateDue(UpdateSolutionsRequest request) {
		Time lastSync = getSession().getSolutionsSyncTime();
		// 5 minutes when forced, one week otherwise
		Long period = request.isForced() ? 300000L
				: 604800000L;
		boolean updateDue = false;

		if (lastSync == null) {
			updateDue = true;
		}
		else {
			Time now = new Time();
			now.setToNow();
			// toMillis(true) ignores daylight-saving time for both values, so a daylight-saving
			// switch does not change the age.
			long age = now.toMillis(true) - lastSync.toMillis(true);
			if (age > period) {
				updateDue = true;
			}
		}

		return updateDue;
	}
	
	private void markSynced() {
		getSession().updateSolutionsSyncTime();
	}

	/**
	 * Returns true when the server sends a JSON array that is parsed and stored, or a JSON object
	 * with "no_update" set to true. Any other response, error status or JSONException gives false.
	 */
	private boolean fetchSolutions() {

		boolean status = true;
		try {
			StringBuilder url = new StringBuilder();
			url.append("mobihelp/solutions/articles?format=json&pt=android&sv=1.4");
			ApiRequest request = new ApiRequest(url.toString());
			request.useGet();
			request.setApiVersion("2");
			Time lastSync = getSession().getSolutionsSyncTime();
			// After a first sync, only changes since then are asked for, using an RFC 3339
			// timestamp from the last sync time.
			if (lastSync != null) {
				request.addParam("updated_since",
						lastSync.format3339(false));
			}
			ApiResponse response = ApiClient.INSTANCE.executeGet(request);

			response.processStatus();
			if (response.isSuccess()) {
				// The failed-request flag is cleared on any successful status, before the body's
				// shape is checked.
				getSession().setRequestFailed(false);
				if (response.isJsonArray()) {
					// The store is emptied before parsing. A JSONException partway through leaves
					// only the rows inserted before it.
					solutionsDb.clear();
					JSONArray solutionsArray = response.getJsonArray();
					JSONArray solutionFolderArray = new JSONArray();
					List<SolutionCategory> categories = new ArrayList<SolutionCategory>();
					for (int index = 0; index < solutionsArray.length(); index++) {
						SolutionCategory solutioncategory = new SolutionCategory();
						List<SolutionSubfolder> solutionfolders = new ArrayList<SolutionSubfolder>();
						solutionFolderArray = solutionsArray.getJSONObject(
								index).getJSONObject("category")
								.getJSONArray("public_folders");
						JSONObject categoryObject = solutionsArray.getJSONObject(index);
						categoryObject = categoryObject.getJSONObject("category");
						String categoryId = categoryObject.getString("id");
						solutioncategory
								.setId(categoryId);
						solutioncategory.setName(categoryObject.getString("name"));
						// Category position is the 1-based order in the response, so the third
						// category gets "3". Folder and article positions come from the server.
						solutioncategory.setPosition(Integer.toString(index + 1));
						categories.add(solutioncategory);
						for (int subIndex = 0; subIndex < solutionFolderArray
								.length(); subIndex++) {
							SolutionSubfolder folder = new SolutionSubfolder();
							List<SolutionArticle> folderArticles = new ArrayList<SolutionArticle>();
							JSONObject solutionFolderObject = solutionFolderArray
									.getJSONObject(subIndex);
							folder.setId(solutionFolderObject
									.getString("id"));
							folder.setName(solutionFolderObject.getString("name"));
							folder.setPosition(solutionFolderObject
									.getString("position"));
							solutionfolders.add(folder);
							JSONArray articles = solutionFolderObject
									.getJSONArray("published_articles");
							for (int articleIndex = 0; articleIndex < articles
									.length(); articleIndex++) {
								SolutionArticle folderArticle = new SolutionArticle();
								JSONObject folderArticle1 = articles
										.getJSONObject(articleIndex);
								folderArticle.setId(folderArticle1.getString("id"));
								folderArticle.setFolderId(folderArticle1
										.getString("folder_id"));
								folderArticle.setTitle(folderArticle1.getString("title"));
								folderArticle.setDescription(folderArticle1.getString("description"));
								folderArticle.setPosition(
										folderArticle1.getInt("position"));
								folderArticles.add(folderArticle);

							}
							// Articles are inserted once per folder, right after that folder's
							// list is built.
							solutionsDb.insertArticles(folderArticles);
						}
						// Folders are inserted per category id, and categories are inserted all
						// together after the loop.
						solutionsDb.insertFolders(categoryId,
								solutionfolders);
					}
					solutionsDb.insertCategories(categories);
					// The sync time is recorded before observers are notified, so readers woken by
					// the notifications see the new time.
					markSynced();					
					getContext().getContentResolver().notifyChange(
								SolutionStore.CATEGORIES_URI, null);
						getContext().getContentResolver().notifyChange(
								SolutionStore.ARTICLES_URI, null);
				} else if (response.isJsonObject()) {
					JSONObject itemObj = response.getJsonObject();
					// A missing "no_update" key, or a value of false, counts as failure. A value
					// of true keeps status true with the store untouched.
					if (!itemObj.has("no_update")
							|| !itemObj.getBoolean("no_update")) {
						status = false;
					}
				} else {
					status = false;
				}
			} else {
				status = false;
			}
		} catch (JSONException success) {
			status = false;
			Log.e("MOBIHELP", "Exception occured", success);
		}
		return status;
	}

	@Override
	public void prepare() {
		solutionsDb = new SolutionStore(getContext());
	}
	
	@Override
	public void execute(Intent intent) throws NotLoggedInException {
		// NotLoggedInException still leaves this method after the finally block has broadcast.
		try {
			ensureLoggedIn();
			UpdateSolutionsRequest request = (UpdateSolutionsRequest) getRequest();
			if (isUpdateDue(request)) {
				if (fetchSolutions()) {
					// Also records the sync time after a "no_update" reply, which does not reach
					// the markSynced call inside fetchSolutions.
					markSynced();
					Log.d("MOBIHELP", "Updated Solutions Sucessfully");
					broadcastResult("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction", "Updated Sucessfully");
				}
			}
			
		} finally {
			// Sent on every path, including offline and not-due runs, so listeners can stop
			// waiting.
			getBroadcastManager().sendBroadcast(new Intent("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction"));
		}
	}
	
}
