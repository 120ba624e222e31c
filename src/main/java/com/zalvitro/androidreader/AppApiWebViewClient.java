/*
 * Intercepts every navigation in a reader WebView and treats the page's "yudu:" URLs as a command
 * channel from its JavaScript to the native app. The URL is split on colons: "mailto" and "tel"
 * launch system intents, and a "yudu" URL names a command in its second field and carries
 * arguments in the fields after it. Each command is handed to a helper that updates native state
 * (the downloads, access, thumbnail and session singletons) or calls back into the page through
 * the WebAppBridge. Commands too long for one URL are collected in pendingChunks and replayed
 * through the same dispatcher once complete. Other URLs are either imported as calendars or routed
 * by handleUrl, whose last branch depends on subFragmentType.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR3118732.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.DownloadsManager;
import com.zalvitro.androidreader.downloads.ThumbnailsManager;
import com.zalvitro.androidreader.fragments.BaseWebViewFragment;
import com.zalvitro.androidreader.helpers.CalendarImportTask;
import com.zalvitro.androidreader.helpers.ConfigValues;
import com.zalvitro.androidreader.helpers.DownloadsViewState;
import com.zalvitro.androidreader.helpers.SessionStore;
import com.zalvitro.androidreader.helpers.StringQuoter;
import com.zalvitro.androidreader.helpers.StringValues;
import com.zalvitro.androidreader.helpers.UriEncoder;
import com.zalvitro.androidreader.helpers.UriUtils;
import com.zalvitro.androidreader.helpers.UrlDecoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns true from shouldOverrideUrlLoading for every command it consumes, so the WebView never
 * tries to load a "yudu:" URL itself.
 */
public class AppApiWebViewClient extends WebViewClient {
	/**
	 * Maps a multipart message id to one slot per expected chunk; slots stay null until their
	 * chunk arrives, and the entry is removed once every slot is filled.
	 */
	private Map<String, String[]> pendingChunks = new HashMap<String, String[]>();

	private WebAppBridge appApi;
	/**
	 * Decides how replies reach the page: MAIN_FRAGMENT uses invokeApi, SIDE_FRAGMENT uses
	 * callFunctionWithArgs, and any other type gets no reply in the branches that check it.
	 */
	private BaseWebViewFragment.FragmentType fragmentType;
	/**
	 * Starts as MAIN_SUBFRAGMENT and is changed only through setSubFragmentType; it affects the
	 * last branch of handleUrl and whether onPageFinished refreshes the nav buttons.
	 */
	private BaseWebViewFragment.SubfragmentType subFragmentType;

	public AppApiWebViewClient(final WebAppBridge appApi,
			final BaseWebViewFragment.FragmentType fragmentType) {
		this.appApi = appApi;
		this.fragmentType = fragmentType;
		subFragmentType = BaseWebViewFragment.SubfragmentType.MAIN_SUBFRAGMENT;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// The limit of -1 keeps trailing empty fields, so "yudu:goHome" gives ["yudu","goHome"]
		// but "yudu:reloadMain:" gives ["yudu","reloadMain",""] with an empty argument. Colons
		// inside arguments split them too, so the page must URL-encode arguments; only
		// openInAppBrowser and openExternalUrl re-join the fields.
		final String[] schemeParts = url.split(":", -1);
		if (schemeParts[0].equals("mailto")) {
			sendEmail(url);
			return true;

		} else if (schemeParts[0].equals("tel")) {
			openDialer(url);
			return true;

		} else if (schemeParts[0].equals("yudu")) {
			// Every "yudu" URL, including unknown or malformed ones, first asks the page to send
			// its next queued command, so queued commands are pulled one per navigation.
			if (fragmentType == BaseWebViewFragment.FragmentType.MAIN_FRAGMENT) {
				appApi.invokeApi("AppApi.comms.sendNextQueuedCommand");
			} else if (fragmentType == BaseWebViewFragment.FragmentType.SIDE_FRAGMENT) {
				appApi.callFunctionWithArgs("AppApi.comms.sendNextQueuedCommand");
			}

			// A URL with exactly two fields is a wrapper action without arguments, and a bare
			// "yudu" with no colon returns false. A URL containing "persistEditions" skips this
			// path and goes to the switch even when it has fewer than three fields.
			if (schemeParts.length < 3 && !url.contains("persistEditions")) {
				if (schemeParts.length == 2) {
					return handleWrapperAction(
							view.getContext().getApplicationContext(),
							schemeParts[1]);
				} else {
					return false;
				}
			}
			// Each case reads fixed positions from index 2 onward, so the page must send at least
			// as many fields as the case reads, or indexing the array fails.
			switch (schemeParts[1]) {
			case "editionList":
				// With five fields, as in "yudu:editionList:<list>:<x>:<categories>", field 3 is
				// not read and the categories arrive in field 4.
				if (schemeParts.length == 5) {
					showEditionListAndCategories(schemeParts[2], schemeParts[4]);
				} else {
					showEditionList(schemeParts[2]);
				}
				return true;
			case "categories":
				showCategories(schemeParts[2]);
				return true;
			case "setAppLockedState":
				setAppLockedState(schemeParts[2]);
				return true;
			case "setBillingData":
				setBillingData(schemeParts[2], schemeParts[3]);
				return true;
			case "gimmeKey":
				sendKeyForId(schemeParts[2]);
				return true;
			case "latestEdition":
				showLatestEdition(schemeParts[2]);
				return true;
			case "downloadRequest":
				requestDownload(schemeParts[2]);
				return true;
			case "downloadCancel":
				cancelDownload(schemeParts[2]);
				return true;
			case "downloadDelete":
				deleteDownload(schemeParts[2]);
				return true;
			case "editionRequest":
				requestEdition(Arrays.copyOfRange(schemeParts, 2,
						schemeParts.length));
				return true;
			case "clickDownloadingEdition":
				showDownloadingModal(schemeParts[2]);
				return true;
			case "editionDownloadRequest":
				requestEditionDownload(schemeParts[2]);
				return true;
			case "requestFixedLayoutViewOpenLive":
				requestFixedLayoutViewOpenLive(schemeParts[2]);
				return true;

			case "alertUpdateAvailable":
				alertUpdateAvailable(schemeParts[2]);
				return true;

			case "getLiveUrl":
				storeLiveUrl(schemeParts[2]);
				return true;

			case "configValues":
				loadConfigValues(schemeParts[2]);
				return true;
			// The whole original URL, not just its arguments, is forwarded unchanged to the side
			// web view, here and for exitArticleView.
			case "openArticleView":
				appApi.forwardToSideWebView(url);
				return true;
			case "exitArticleView":
				appApi.forwardToSideWebView(url);
				return true;

			case "openArticleViewForLiveEdition":
				appApi.callFunctionWithArgs("AppApi.articleView.openForLiveEdition",
						StringQuoter.quote(schemeParts[2]),
								StringQuoter.quote(schemeParts.length > 3 ? schemeParts[3]
										: ""));
				return true;

			case "exitedArticleView":
				// The open edition is told first, and only then is the main fragment brought back
				// to the front.
				appApi.forwardToOpenEdition(url);
				appApi.showMainFragment();
				return true;
			case "openInArticleFragment":
				appApi.openInArticleFragment(UrlDecoder.decode(schemeParts[2]));
				return true;
			case "goCategory":
				goCategory(schemeParts[2]);
				return true;
			case "goEdition":
				goToEdition(Arrays.copyOfRange(schemeParts, 2,
						schemeParts.length));
				return true;
			case "goLatestEdition":
				goLatestEdition(schemeParts[2], schemeParts[3]);
				return true;
			case "goURI":
				goHref(schemeParts[2]);
				return true;
			case "goWeb":
				goWeb(schemeParts[2]);
				return true;
			case "goSubmitCredentials":
				submitCredentials(schemeParts[2], schemeParts[3]);
				return true;
			case "goForgotPassword":
				goForgotPassword(schemeParts[2]);
				return true;
			case "loginBoxMessage":
				showLoginBoxMessage(schemeParts[2], schemeParts[3]);
				return true;
			case "loginBoxShow":
				showLoginBox(Arrays.copyOfRange(schemeParts, 2,
						schemeParts.length));
				return true;
			case "modal":
				showModal(Arrays.copyOfRange(schemeParts, 2,
						schemeParts.length));
				return true;
			case "persistEditions":
				persistEditions(Arrays.copyOfRange(schemeParts, 2,
						schemeParts.length));
				return true;
			case "sendSessionData":
				sendSessionData(schemeParts[2]);
				return true;
			case "queueErrorMessage":
				queueErrorMessage(schemeParts[2]);
				return true;
			case "purchaseViewOpened":
				onPurchaseViewOpened(schemeParts[2], schemeParts[3]);
				return true;
			case "purchaseVerificationDone":
				purchaseVerificationDone(schemeParts[2]);
				return true;
			case "openInBrowser":
				openInBrowser(schemeParts[2]);
				return true;
			case "openInAppBrowser":
				String inAppUrl = UrlDecoder.decode(TextUtils.join(":", Arrays
						.copyOfRange(schemeParts, 2, schemeParts.length)));
				appApi.openInAppBrowser(inAppUrl);
				return true;
			case "readerCredentialsResponse":
				superLogin(Arrays.copyOfRange(schemeParts, 2,
						schemeParts.length));
				return true;
			case "reloadMain":
				reloadMain(schemeParts[2]);
				return true;
			case "openEditionModal":
				openEditionModal(Arrays.copyOfRange(schemeParts, 2,
						schemeParts.length));
				return true;
			case "restrictedEditionRequest":
				showCannotOpenEdition(Arrays.copyOfRange(schemeParts, 2,
						schemeParts.length));
				return true;
			case "restrictedWithFreePagesEditionRequest":
				requestRestrictedWithFreePages(Arrays.copyOfRange(schemeParts,
						2, schemeParts.length));
				return true;
			case "saveThumbnail":
				saveThumbnail(Arrays.copyOfRange(schemeParts, 2,
						schemeParts.length));
				return true;
			case "selectCategory":
				selectCategory(schemeParts[2]);
				return true;
			case "localisableStrings":
				loadStringValues(schemeParts[2]);
				return true;
			case "sidebar":
				// Consumed with no action, so the navigation is only swallowed.
				return true;
			case "openExternalUrl":
				openExternalUrl(TextUtils.join(":", Arrays.copyOfRange(
						schemeParts, 2, schemeParts.length)));
				return true;
			case "openDownloadedEdition":
			case "openDownloadedEditionWithQueryString":
				// Both command names share one handler; the fields it reads are positional, as
				// described on openDownloadedEditionWithView.
				openDownloadedEditionWithView(schemeParts);
				return true;
			case "startOpeningDownloadedEdition":
			case "startOpeningDownloadedEditionWithQueryString":
				openDownloadedEdition(schemeParts);
				return true;
			case "updateDownloadedEdition":
				updateDownloadedEdition(schemeParts[2]);
				return true;
			case "updateDownloadsAccesses":
				updateDownloadsAccesses(schemeParts[2]);
				return true;
			case "tryPurchaseEdition":
				tryPurchaseEdition(schemeParts[2]);
				return true;
			case "multipart":
				handleMultipart(
						Arrays.copyOfRange(schemeParts, 2, schemeParts.length),
						view);
				return true;
			case "editionListRetrieved":
				appApi.invokeApi("AppApi.editionListRetrieved", schemeParts[2]);
				return true;
			default:
				// Unknown command names are logged and still consumed.
				return logNotImplementedScheme(schemeParts[1]);
			}
		} else {
			// The calendar import is started, and the method still returns false for this URL.
			if (CalendarImportTask.isIcsUrl(url)) {
				CalendarImportTask.importCalendar(appApi, url);
			} else if (UriUtils.isWebOrInAppUrl(url)) {
				return handleUrl(url);
			}
			return false;
		}
	}

	private void selectCategory(String categoryCode) {
		appApi.selectCategory(categoryCode);
	}

	private void sendSessionData(String encodedSessionData) {
		// Stored in decoded form; fetchSessionData encodes it again before sending it back to the
		// page.
		Reader.getSessionStore().saveSessionData(UrlDecoder.decode(encodedSessionData));
	}

	private void openDialer(String url) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		appApi.launchIntent(intent, R.string.tel_intent_failure_message);
	}

	private void tryPurchaseEdition(String id) {
		appApi.launchPurchase(id);
	}

	private void updateDownloadedEdition(String idString) {

		// A non-numeric id makes parseLong throw NumberFormatException, which this method does not
		// catch.
		long id = Long.parseLong(idString);
		DownloadsManager.INSTANCE.updateEdition(id);
	}

	private void updateDownloadsAccesses(String fileName) {
		DownloadsManager.INSTANCE.updateAccesses(fileName);
	}

	private void openUrlInBrowser(final String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		appApi.launchIntent(intent, R.string.browser_intent_failure_message);
	}

	/**
	 * The order of the checks matters: a PDF never opens as an online edition, external URLs go to
	 * the system browser before the PDF check, and whatever remains opens in the in-app browser.
	 * Inside the in-app browser subfragment the method returns false, so that WebView loads the
	 * page itself.
	 */
	private boolean handleUrl(final String url) {
		if (UriUtils.isOnlineEditionUrl(url) && !UriUtils.isPdfUrl(url)) {
			appApi.openOnlineEdition(url);
			return true;
		} else if (UriUtils.opensExternally(url)) {
			openUrlInBrowser(url);
			return true;
		} else if (UriUtils.isPdfUrl(url)) {
			appApi.openPdf(url);
			return true;
		} else if (subFragmentType != BaseWebViewFragment.SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT) {
			appApi.openInAppBrowser(url);
			return true;
		}
		return false;
	}

	private void alertUpdateAvailable(String userInfo) {
		appApi.callFunctionWithArgs("AppApi.editions.showUpdateAvailableModal",
				userInfo);
	}

	private void setAppLockedState(String data) {
		// Only "true", in any letter case, locks the app; any other text unlocks it.
		boolean appLocked = data.equalsIgnoreCase("true");
		appApi.setAppLocked(appLocked);
	}

	private void showLoginBoxMessage(String message, String flag) {
		boolean isError = flag.equalsIgnoreCase("true");
		appApi.showLoginBoxMessage(UrlDecoder.decode(message), isError);
	}

	private void showCategories(String data) {
		// Categories are dropped unless the downloads view is showing the edition list. When they
		// are used, the page gets the still-encoded data and the native side gets the decoded
		// text.
		if (DownloadsViewState.INSTANCE.isEditionList()) {
			appApi.invokeApi("AppApi.categoriesList", data);
			appApi.updateCategories(UrlDecoder.decode(data));
		}
	}

	private void showEditionListAndCategories(String editionlistData,
			String categoryListData) {
		// The edition list is sent before the categories.
		showEditionList(editionlistData);
		showCategories(categoryListData);
	}

	private void goToMyOwned() {
		appApi.callFunctionWithArgs("AppApi.magicLinks.goToMyOwned");
	}

	private void setBillingData(String flag, String data) {
		// Boolean.parseBoolean also accepts only "true" in any case; any other flag gives false.
		boolean launchedByWrapper = Boolean.parseBoolean(flag);
		appApi.setLoadingWithMessage(launchedByWrapper, data);
	}

	private void requestRestrictedWithFreePages(String[] args) {
		String edition = args[0];
		boolean hasDownloadedPages = Boolean.parseBoolean(args[1]);
		if (hasDownloadedPages) {
			// The edition field is passed as a bare expression, and the empty string literal
			// "\"\"" fills the second argument of the page function.
			appApi.callFunctionWithArgs(
					"AppApi.editions.tryOpenRestrictedWithFreePagesDownload",
					edition, "\"\"");
		} else {
			appApi.callFunctionWithArgs(
					"AppApi.editions.requestRestrictedWithFreePagesEdition",
					edition);
		}
	}

	/**
	 * Receives every field after the command name; an IllegalArgumentException from the thumbnail
	 * queue drops the command without logging.
	 */
	private void saveThumbnail(final String... messageJson) {
		try {
			ThumbnailsManager.INSTANCE.enqueueDownloads(messageJson);
		} catch (IllegalArgumentException e) {
		}
	}

	private void openDownloadedEdition(String[] schemeParts) {
		String id = schemeParts[2];
		if (schemeParts.length > 3) {
			// The optional fourth field is a URL-encoded query string that is decoded and wrapped
			// in double quotes to become a JavaScript string literal. The id itself is passed
			// unquoted.
			String query = UrlDecoder.decode(schemeParts[3]);
			appApi.callFunctionWithArgs(
					"AppApi.editions.openDownloadedEditionInPreferredViewWithQueryString",
					id, "\"" + query + "\"");
		} else {
			appApi.callFunctionWithArgs(
					"AppApi.editions.openDownloadedEditionInPreferredView",
					id);
		}
	}

	/**
	 * Empty strings and unfilled null slots both count as missing, so a multipart message
	 * completes only when every slot holds at least one character.
	 */
	private boolean allNonEmpty(String[] arr) {
		for (String s : arr) {
			if (org.apache.commons.lang3.StringUtils.isEmpty(s)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Commands too long for a single URL arrive in numbered chunks; once all
	 * chunks of an id are present, the joined command is decoded and handled.
	 */
	private void handleMultipart(String[] msgParts, WebView webView) {
		// Fields are id, zero-based part index, total parts and chunk text. For example
		// "yudu:multipart:a:1:2:ome" and "yudu:multipart:a:0:2:yudu%3AgoH" fill slots 1 and 0.
		// Joining them gives "yudu%3AgoHome", which decodes to "yudu:goHome". Raw colons in a
		// chunk would split it, so chunk text is URL-encoded.
		final String id = msgParts[0];
		final int thisPart = Integer.parseInt(msgParts[1]);
		final int totalParts = Integer.parseInt(msgParts[2]);
		if (pendingChunks.containsKey(id)) {
			final String[] chunks = pendingChunks.get(id);
			// The array was sized by the first chunk that arrived for this id, so a later chunk's
			// total is ignored and its index must be below that first total.
			chunks[thisPart] = msgParts[3];
			if (allNonEmpty(chunks)) {
				// a finished id is forgotten, so a page that counts its ids afresh can use it again
				pendingChunks.remove(id);
				// join, unescape, and execute them
				final String recombinedCmd = UrlDecoder.decode(TextUtils.join(
						"", chunks));
				// The rebuilt command goes through the full dispatcher again, which also asks the
				// page for its next queued command; the boolean result is not used.
				shouldOverrideUrlLoading(webView, recombinedCmd);
			}
		} else {
			// Chunks may arrive in any order; whichever arrives first creates the slot array for
			// its id.
			final String[] chunks = new String[totalParts];
			chunks[thisPart] = msgParts[3];
			pendingChunks.put(id, chunks);
		}
	}

	private void showLoginBox(String[] args) {
		// Every argument is decoded before the login box is shown, and the side web view is then
		// hidden so the box is not covered.
		appApi.showLoginBox(UrlDecoder.decodeAll(args));
		appApi.hideSideWebView();
	}

	private void submitCredentials(String username, String password) {
		appApi.submitCredentials(username, password);
	}

	private void persistEditions(String[] msg) {
		// Fields are a force-update flag, the owner, a reset-thumbnails flag and the URL-encoded
		// editions JSON, in that order.
		boolean forceUpdate = Boolean.parseBoolean(msg[0]);
		String owner = msg[1];
		boolean resetThumbs = Boolean.parseBoolean(msg[2]);
		String editionsListJson = UrlDecoder.decode(msg[3]);

		// The editions are handed on before the emptiness check, so even an empty list is
		// persisted.
		appApi.persistEditions(owner, resetThumbs, editionsListJson);
		// Any JSON shorter than three characters, such as "[]" or "", is treated as an empty list.
		if (editionsListJson.length() < 3) {
			// if we have an empty array, and a forced update, clear the file
			if (forceUpdate) {
				// Clearing uses an empty name for updateAccesses, the same call the
				// "updateDownloadsAccesses" wrapper action makes.
				DownloadsManager.INSTANCE.updateAccesses("");
			}
			return;
		}

		// The owner is passed to updateAccesses in the form it arrived, not URL-decoded, and the
		// download list is refreshed only after the accesses are updated.
		DownloadsManager.INSTANCE.updateAccesses(owner);

		DownloadsManager.INSTANCE.refresh();
	}

	private void superLogin(String[] args) {
		// Every argument is wrapped in double quotes so the page receives string literals.
		appApi.invokeApi("wrapperAction.superLogin", quotedFrom(args));
	}

	private void showCannotOpenEdition(String[] args) {
		String editionId = args[0];
		String claims = args[1];
		appApi.callFunctionWithArgs(
				"AppApi.editions.displayCannotOpenEditionUI", editionId, claims);
	}

	/**
	 * The edition id and the query are passed as bare expressions, and the optional third field is
	 * quoted by StringQuoter. At least two fields are required.
	 */
	private void requestEdition(String[] args) {
		String editionId = args[0];
		String query = args[1];
		if (args.length >= 3) {
			String payload = StringQuoter.quote(args[2]);
			appApi.callFunctionWithArgs("AppApi.editions.requestEdition",
					editionId, query, payload);
		} else {
			appApi.callFunctionWithArgs("AppApi.editions.requestEdition",
					editionId, query);
		}
	}

	private void goToEdition(String[] args) {
		String editionId = args[0];
		long id;
		try {
			// A non-numeric id is logged and the command is dropped without calling the page.
			id = Long.parseLong(editionId);
		} catch (NumberFormatException nfe) {
			Log.e("goEdition", "Could not parse editionId", nfe);
			return;
		}

		String page;
		// The page number is used only if it is all digits, so "yudu:goEdition:42:7" gives "7"
		// while "yudu:goEdition:42:cover" or a missing field gives "-1".
		if (args.length >= 2 && TextUtils.isDigitsOnly(args[1])) {
			page = args[1];
		} else {
			page = "-1";
		}

		String downloadDate = DownloadsManager.INSTANCE.getDownloadDate(id);

		SessionStore sessions = Reader.getSessionStore();
		String sessionData = sessions.getSessionData();
		// The access is looked up by the email taken from the stored session data together with
		// the numeric edition id.
		Access access = AccessManager.INSTANCE.getAccess(sessions.getEmail(sessionData), id);

		// The edition id and page are sent as bare numbers, while the download date and
		// accessibility string are quoted as string literals.
		appApi.callFunctionWithArgs("AppApi.magicLinks.goEdition", editionId,
				page, StringQuoter.quote(downloadDate),
				StringQuoter.quote(access.getAccessibilityString()));
	}

	private void showModal(String[] args) {
		appApi.showModal(UrlDecoder.decodeAll(args));
		appApi.hideSideWebView();
	}

	/**
	 * Expects fields 2 to 5 to be the id, an open-at-start flag, the session email and the view
	 * type, with URL-encoded options JSON optional in field 6.
	 */
	private void openDownloadedEditionWithView(String[] schemeParts) {
		String editionIdString = schemeParts[2];
		long editionId = Long.parseLong(editionIdString);
		// BooleanUtils.toBoolean accepts "true", "yes" and "on" in any case; any other value means
		// false.
		boolean openAtStart = org.apache.commons.lang3.BooleanUtils.toBoolean(schemeParts[3]);
		String sessionEmail = schemeParts[4];

		Access access = AccessManager.INSTANCE.getAccess(sessionEmail, editionId);

		// An access whose edition id is zero or negative means no usable access was found, so the
		// page is told the edition cannot be opened and nothing is opened.
		if (access.getEditionId() <= 0) {
			appApi.callFunctionWithArgs(
					"AppApi.editions.displayCannotOpenEditionUI",
					editionIdString, "true");
			return;
		}

		String optionsJsonString = schemeParts.length > 6 ? schemeParts[6]
				: null;

		// Decode the options if provided
		if (optionsJsonString != null) {
			optionsJsonString = UrlDecoder.decode(optionsJsonString);
		}

		// View types other than the two handled here are ignored without a reply.
		String viewType = schemeParts[5];
		switch (viewType) {
		case "fixed_layout_view":

			openFixedLayoutDownload(editionId, access.getNeedsKey(), openAtStart,
					optionsJsonString);
			break;
		case "article_view":

			openArticleDownload(editionId, optionsJsonString);
			break;
		default:
			break;
		}
	}

	private void openFixedLayoutDownload(long editionId, boolean needsKey,
			boolean openAtStart, String optionsJsonString) {
		// The page is told the edition opened only when DownloadsManager reports success; on
		// failure it gets no reply from here.
		boolean success = DownloadsManager.INSTANCE.openFixedLayout(editionId, needsKey, openAtStart,
				optionsJsonString);

		if (success) {
			appApi.callFunctionWithArgs("AppApi.viewState.fixedLayoutViewDownloadOpened",
					Long.toString(editionId));
		}
	}

	private void openArticleDownload(long editionId, String optionsJsonString) {

		boolean success = DownloadsManager.INSTANCE.openArticleView(editionId, optionsJsonString);

		if (success) {
			appApi.callFunctionWithArgs("AppApi.viewState.articleViewDownloadOpened",
					Long.toString(editionId));
		}
	}

	private void onPurchaseViewOpened(String editionIdString, String encodedTitle) {
		long editionId = Long.parseLong(editionIdString);

		// The title arrives URL-encoded and is decoded before the toolbar shows it.
		String title = UrlDecoder.decode(encodedTitle);
		appApi.updateToolbarState(editionId, title);
	}

	/**
	 * Lets the owning fragment switch the subfragment type; the new value affects handleUrl and
	 * onPageFinished.
	 */
	public void setSubFragmentType(final BaseWebViewFragment.SubfragmentType subFragmentType) {
		this.subFragmentType = subFragmentType;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {

		// Only the main fragment reacts to a finished page. It reports the URL, sends credentials,
		// refreshes nav buttons when in the in-app browser, and then shows any queued error.
		if (fragmentType == BaseWebViewFragment.FragmentType.MAIN_FRAGMENT) {
			appApi.onUrlLoaded(url);
			appApi.sendUserCredentials();

			if (subFragmentType == BaseWebViewFragment.SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT) {
				appApi.refreshNavButtons();
			}

			appApi.showPendingError();
		}
		super.onPageFinished(view, url);
	}

	private void openExternalUrl(String url) {
		// The rejoined URL is not decoded; it is only wrapped in double quotes as a JavaScript
		// string.
		appApi.callFunctionWithArgs("AppApi.utils.openExternalUrl",
				"\"" + url + "\"");
	}

	private void openInBrowser(String encodedUrl) {
		String url = UrlDecoder.decode(encodedUrl);
		openUrlInBrowser(url);
	}

	private void purchaseVerificationDone(String schemeParts) {
		appApi.onPurchaseVerified(schemeParts);
	}

	/**
	 * Loads the config values from URL-encoded JSON.
	 * 
	 * @param encodedJson
	 *            the URL-encoded JSON string
	 */
	private void loadConfigValues(String encodedJson) {
		try {
			// Malformed JSON is logged and no values are set.
			ConfigValues.setValues(new JSONObject(UrlDecoder.decode(encodedJson)));
		} catch (JSONException e) {
			Log.e("ConfigValues", "Failed to load the config values", e);
		}
	}

	private void loadStringValues(String encodedJson) {
		try {
			// Same pattern as loadConfigValues, for the localised strings that other code reads
			// through StringValues.
			StringValues.setValues(new JSONObject(UrlDecoder.decode(encodedJson)));
		} catch (JSONException e) {
			Log.e("StringValues", "Failed to load the string values", e);
		}
	}

	private void cancelDownload(String idString) {
		// As with updateDownloadedEdition, a non-numeric id throws from parseLong; deleteDownload
		// behaves the same way.
		long id = Long.parseLong(idString);
		DownloadsManager.INSTANCE.cancel(id);
	}

	private void deleteDownload(String idString) {
		long id = Long.parseLong(idString);
		DownloadsManager.INSTANCE.delete(id);
	}

	private void requestDownload(String encoded) {
		// The whole download description arrives as one encoded field and is parsed by Download.
		Download download = Download.createFromEncodedString(encoded);

		DownloadsManager.INSTANCE.request(download);
	}

	private void requestEditionDownload(String data) {
		appApi.callFunctionWithArgs("AppApi.editions.requestEditionDownload",
				data);
	}

	private void sendKeyForId(String key) {
		appApi.callFunctionWithArgs("AppApi.editions.trySendKeyForId",
				key);
	}

	private void showEditionList(String data) {
		appApi.sendEditionList(data);
	}

	private void showLatestEdition(String data) {
		appApi.setLatestEdition(data);
	}

	private void goForgotPassword(String data) {
		appApi.resetPassword(data);
	}

	private void storeLiveUrl(String editionId) {

		// The field holds an edition id, and the stored live URL for it is sent back quoted
		// through invokeApi whatever the fragment type.
		long editionIdLong = Long.parseLong(editionId);
		appApi.invokeApi("wrapperAction.storeLiveUrl",
				"\"" + DownloadsManager.INSTANCE.getLiveUrl(editionIdLong) + "\"");
	}

	private void goCategory(String data) {
		// The category is wrapped in double quotes as it arrived, without decoding.
		appApi.callFunctionWithArgs("AppApi.magicLinks.goCategory",
				"\"" + data + "\"");
	}

	/**
	 * The context is used only to update the Firebase token on login and logout. Unknown actions
	 * are logged and consumed, as in the main switch.
	 */
	private boolean handleWrapperAction(Context context, String action) {
		switch (action) {
		
		case "classifyDevice":
			final String classification = Reader.getDeviceInfo()
					.getDeviceType();
			// The device class is returned as a quoted string, through the channel that matches
			// the fragment type.
			if (fragmentType == BaseWebViewFragment.FragmentType.MAIN_FRAGMENT) {
				appApi.invokeApi("AppApi.device.nativeClassification",
						StringQuoter.quote(classification));

			} else if (fragmentType == BaseWebViewFragment.FragmentType.SIDE_FRAGMENT) {

				appApi.callFunctionWithArgs("AppApi.device.nativeClassification",
						StringQuoter.quote(classification));

			}
			return true;
		
		case "downloadRefresh":
			refreshDownloadedEditionList();
			return true;
		case "editionsGiveList":
			giveList();
			return true;
		case "confirmEditionListRetrieved":
			confirmListRetrieved();
			return true;
		case "goHome":
			goHome();
			return true;
		case "goHelp":
			goHelp();
			return true;
		case "goSettings":
			openSettings();
			return true;
		case "hideSideWebView":
			hideSideWebView();
			return true;
		case "showSideWebView":
			showSideWebView();
			return true;
		case "goToMyOwned":
			goToMyOwned();
			return true;
		case "goToMyEditions":
			goToMyEditions();
			return true;
		case "goToMyDownloads":
			goToMyDownloads();
			return true;

		case "loginBoxClose":
			appApi.closeLoginBox();
			return true;
		case "goLogin":
			goLogin();
			return true;
		case "readerNeedsCredentials":
			readerNeedsCredentials();
			return true;
		case "superLogin":
			// A bare "superLogin" action asks the page to try showing its login UI with the flag
			// "true", while "readerCredentialsResponse" with arguments goes to superLogin.
			readerNeeds("true");
			return true;
		case "loggedIn":
		case "loggedOut":
			com.zalvitro.androidreader.firebase.FirebaseHelper.updateToken(context);
			return true;
		case "ready":
			// The page's ready signal is consumed with no action.
			return true;
		case "goLogout":
			goLogout();
			return true;
		case "startNoConnectionMode":
			startNoConnectionMode();
			return true;
		case "fetchSessionData":
			fetchSessionData();
			return true;
		case "removeSessionData":
			Reader.getSessionStore()
					.clearSessionData();
			return true;
		case "updateDownloadsAccesses":
			//update accesses
			updateDownloadsAccesses("");
			return true;
		default:
			return logNotImplementedScheme(action);
		}
	}

	private void openSettings() {
		appApi.showSettings();
		appApi.hideSideWebView();
	}

	private void fetchSessionData() {
		String sessionData = Reader.getSessionStore().getSessionData();
		// Missing session data is sent as an empty string; stored data is URL-encoded, the reverse
		// of sendSessionData.
		sessionData = sessionData == null ? "" : UriEncoder.encode(sessionData);

		if (fragmentType == BaseWebViewFragment.FragmentType.MAIN_FRAGMENT) {
			appApi.invokeApi("AppApi.user.giveSessionData", sessionData);
		} else if (fragmentType == BaseWebViewFragment.FragmentType.SIDE_FRAGMENT) {
			appApi.callFunctionWithArgs("AppApi.user.giveSessionData",
					sessionData);
		}
	}

	private void reloadMain(String url) {
		appApi.reloadMain(url);
	}

	private void openEditionModal(String[] args) {
		// As with showLoginBox and showModal, all arguments are decoded and the side web view is
		// hidden.
		appApi.showEditionModal(UrlDecoder.decodeAll(args));
		appApi.hideSideWebView();
	}

	private void hideSideWebView() {
		appApi.hideSideWebView();
	}

	private void goHome() {
		appApi.callFunctionWithArgs("AppApi.magicLinks.goHome");
	}

	private void goToMyEditions() {
		appApi.callFunctionWithArgs("AppApi.magicLinks.goToMyEditions");
	}

	private void goToMyDownloads() {
		appApi.callFunctionWithArgs("AppApi.magicLinks.goToMyDownloads");
	}

	private void goLogin() {
		appApi.callFunctionWithArgs("AppApi.magicLinks.goLogin");
	}

	private void readerNeedsCredentials() {
		appApi.callFunctionWithArgs("AppApi.session.readerCredentialsRequest");
	}

	private void readerNeeds(String flag) {
		appApi.callFunctionWithArgs("AppApi.session.tryShowLoginUI",
				flag);
	}

	private void goLogout() {
		appApi.callFunctionWithArgs("AppApi.magicLinks.goLogout");
	}

	private void startNoConnectionMode() {
		appApi.invokeApi("AppApi.startNoConnectionMode");
	}

	private void refreshDownloadedEditionList() {
		DownloadsManager.INSTANCE.refresh();
	}

	private void giveList() {
		appApi.callFunctionWithArgs("AppApi.editions.giveList");
	}

	private void confirmListRetrieved() {
		appApi.callFunctionWithArgs("AppApi.editions.confirmListRetrieved");
	}

	private void goHelp() {
		appApi.callFunctionWithArgs("AppApi.magicLinks.goHelp");
	}

	private void showSideWebView() {
		appApi.showSideWebView();
	}

	private void requestFixedLayoutViewOpenLive(String data) {
		appApi.callFunctionWithArgs(
				"AppApi.editions.requestFixedLayoutViewOpenLive",
				data);
	}

	private void showDownloadingModal(String data) {
		appApi.callFunctionWithArgs(
				"AppApi.editions.showDownloadingModal",
				data);
	}

	private String buildAssetUrl(String path) {
		path = UrlDecoder.decode(path);
		return "file:///android_asset/content/" + path;
	}

	private void goHref(String pathname) {
		String href = buildAssetUrl(pathname);
		appApi.fetchUrl(href);
		appApi.hideSideWebView();
	}

	private void goWeb(final String uri) {
		// A decoded online-edition URL opens in the edition viewer, and any other URL is fetched;
		// in both cases the side web view is hidden afterwards.
		String decodedUri = UrlDecoder.decode(uri);
		if (UriUtils.isOnlineEditionUrl(decodedUri)) {
			appApi.openOnlineEdition(decodedUri);
		} else {
			appApi.fetchUrl(decodedUri);
		}

		appApi.hideSideWebView();
	}

	private void sendEmail(String url) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		// The chooser title comes from the localised strings loaded by loadStringValues.
		String subject = StringValues
				.getString("native.sendToIntent.chooser.title");
		appApi.launchIntent(Intent.createChooser(intent, subject),
				R.string.mailto_intent_failure_message);
	}

	private void goLatestEdition(String pubcode, String editionIdString) {
		// The pub code is decoded and used as the first argument to getAccess, the position where
		// goToEdition passes the session email.
		Long editionId = Long.parseLong(editionIdString);
		final String accessibility = AccessManager.INSTANCE
				.getAccess(UrlDecoder.decode(pubcode), editionId)
				.getAccessibilityString();
		final String downloadDate = DownloadsManager.INSTANCE.getDownloadDate(editionId);
		appApi.goToLatestEdition(editionId, accessibility, downloadDate);
	}

	private void queueErrorMessage(String message) {
		appApi.queueErrorMessage(message);
	}

	/**
	 * Wraps each element in double quotes, so ["a","b"] becomes ["\"a\"","\"b\""] and the page
	 * gets string literals.
	 */
	private String[] quotedFrom(String[] unquotedStrings) {
		String[] quotedStrings = new String[unquotedStrings.length];
		for (int i = 0; i < unquotedStrings.length; i++) {
			quotedStrings[i] = '"' + unquotedStrings[i] + '"';
		}
		return quotedStrings;
	}

	/**
	 * Returns true so that unknown commands are consumed rather than loaded as pages.
	 */
	private boolean logNotImplementedScheme(String scheme) {
		Log.d("NotImplementedScheme", scheme);
		return true;
	}
}
