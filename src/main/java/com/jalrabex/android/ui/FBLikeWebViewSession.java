/*
 * Runs a Facebook login and a paged check of the user's likes through the Facebook SDK's static
 * active Session, and reports each step as a FacebookLikeEvent through sendMessageToHandler.
 * fbAuthorize sets the auth-active flag, then creates, activates and opens a new session.
 * SessionStatusCallback clears that flag once the session reaches a final state.
 * requestUserLikeList needs an already opened active session. It walks the pages of "me/likes"
 * until a fixed id is found or the pages run out, then sends one finished event. The is_check_
 * argument picks between two parallel sets of events. fbCloseSession detaches the callback and
 * closes the active session.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBLikeWebViewSession extends FBLikeWebView
{

        // Store the configuration for the activity
    protected static boolean USE_LOGGING = false;
    /**
     * When true, fbAuthorize asks for SessionLoginBehavior.SUPPRESS_SSO, so login skips single
     * sign-on; USE_LOGGING above switches on SDK logging that includes access tokens and raw
     * responses.
     */
    protected static boolean USE_SUPRESSING_SSO = true;
    
        //------------------------------------------------------------------------------------------
    private Session.StatusCallback    statusCallback  = null;
    
        //------------------------------------------------------------------------------------------
    public FBLikeWebViewSession(Context context_) {
        super(context_);
    }
    
        //------------------------------------------------------------------------------------------
    @Override
    public void setApplicationKey(String applicationKey_) {};
    
    @Override
    public String getApplicationKey() {
        // Stays empty when there is no active session; setApplicationKey ignores its argument, so
        // the id always comes from the session.
        String res = "";
        Session session = Session.getActiveSession();
        if (session != null) res = session.getApplicationId();
        return res;
    };
    
        //------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        
    };
    
        //------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        
    }
    
        
    
        //------------------------------------------------------------------------------------------
    private class SessionStatusCallback implements Session.StatusCallback {
        /**
         * Ignores the passing states (CREATED, CREATED_TOKEN_LOADED, OPENING,
         * OPENED_TOKEN_UPDATED). OPENED, CLOSED_LOGIN_FAILED, CLOSED and every state not listed
         * end the pending login by clearing the auth flag at the bottom.
         */
        @Override
        public void call(Session session_, SessionState state_, Exception exception_) {

            boolean is_finished = false;
            
            logMsgD("FBLikeWebViewSession: FB SessionStatusCallback " + state_.toString());
            
            switch (state_) {
                  case CREATED:
                  case CREATED_TOKEN_LOADED:
                  case OPENING:
                  case OPENED_TOKEN_UPDATED:
                      break;
                  case OPENED:
                      // An OPENED state that still carries an exception is reported as an error,
                      // not a success.
                      if (session_ == null || exception_ != null)
                          sendMessageToHandler(FacebookLikeEvent.AUTH_FINISHED_WITH_ERROR);
                      else sendMessageToHandler(FacebookLikeEvent.AUTH_FINISHED_WITH_SUCCESS);
                      is_finished = true;
                      break;
                  case CLOSED_LOGIN_FAILED:
                      sendMessageToHandler(FacebookLikeEvent.AUTH_FINISHED_WITH_ERROR);
                      is_finished = true;
                      break;
                  case CLOSED:
                      sendMessageToHandler(FacebookLikeEvent.AUTH_FINISHED_CLOSED);
                      is_finished = true;
                      break;
                  // Any other state ends the login without sending an event.
                  default:
                      is_finished = true;
                      break;
            }
            if (is_finished) setFBAuthActive(false);
        }
    }
    
        //------------------------------------------------------------------------------------------
    @Override
    public void fbCloseSession()
    {
        // Only a session that is not closed yet is touched; closeAndClearTokenInformation also
        // drops the stored token, not just the live session.
        logMsgD("fbCloseSession");
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.removeCallback(statusCallback);
            session.closeAndClearTokenInformation();
        }
    };
    
        //------------------------------------------------------------------------------------------
    @Override
    public boolean fbAuthorize() {

        // Starts a login with a new Session that replaces the active one. It returns true only if
        // the session is already open when openForRead returns. Otherwise the result arrives later
        // through SessionStatusCallback, and the auth flag stays set until then. An exception
        // while creating or opening the session clears the flag, reports AUTH_FINISHED_WITH_ERROR
        // and gives false.
        logMsgD("fbAuthorize");
        
        // The same parent activity serves both the OpenRequest and the new Session.
        final Activity activity = this.getParentActivity();
        
        boolean ret = true;
        
        // The flag is set before any event goes out; the catch below, the success check at the end
        // or SessionStatusCallback must clear it again.
        setFBAuthActive(true);
        
        if (USE_LOGGING) {
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
            Settings.addLoggingBehavior(LoggingBehavior.CACHE);
            Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
        }
        
        // One callback object is created lazily and reused, so fbCloseSession removes the same
        // instance that was added here.
        if (statusCallback == null) statusCallback = new SessionStatusCallback();
        
            // open session
        Session.OpenRequest open_request = new Session.OpenRequest(activity);
        
        open_request.setCallback(statusCallback);
        if (USE_SUPRESSING_SSO) {
            open_request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        }
        // AUTH_STARTED goes out before the session exists, so a failure below gives AUTH_STARTED
        // followed by AUTH_FINISHED_WITH_ERROR.
        sendMessageToHandler(FacebookLikeEvent.AUTH_STARTED);
        
            // a new session is always created and made the active one
        Session session = null;
        try {
            session = new Session(activity);
            // Made active before opening, so SessionStatusCallback, getApplicationKey and
            // requestUserLikeList all see this session through Session.getActiveSession().
            Session.setActiveSession(session);
            session.addCallback(statusCallback);
            
            session.openForRead(open_request);
        }
        catch (Exception e_) {
            logMsgD("fbAuthorize: Session open Exception " + e_.getLocalizedMessage());
            setFBAuthActive(false);
            sendMessageToHandler(FacebookLikeEvent.AUTH_FINISHED_WITH_ERROR);
        }
        
        // Example: if openForRead throws, session is non-null but not opened, so ret is false and
        // the catch has already cleared the flag. If no exception occurs and the session is not
        // yet open, ret is false and the flag stays set.
        ret = (session != null && session.isOpened()) ? true : false;
        if (ret) setFBAuthActive(false);
        return ret;
    }
    
        //------------------------------------------------------------------------------------------
    private void addCallback()
    {
        // Works on whatever session is active when called, which can differ from the one
        // fbAuthorize created.
        Session activeSession = Session.getActiveSession();
        
        if (activeSession != null) {
            activeSession.addCallback(statusCallback);
        }
    }
    
        //------------------------------------------------------------------------------------------
    private void removeCallback()
    {
        Session activeSession = Session.getActiveSession();
        
        if (activeSession != null) {
            activeSession.removeCallback(statusCallback);
        }
    }
    
        //------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle bundle_)
    {
    }
    
        //------------------------------------------------------------------------------------------
    private void saveSessionState(Bundle bundle_)
    {
        // Stores the current active session into the given bundle.
        Session session = Session.getActiveSession();
        Session.saveSession(session, bundle_);
    }
    
    
        //------------------------------------------------------------------------------------------
    @Override
    public void requestUserLikeList(final boolean is_check_) {

        // Without an opened active session nothing is requested. The error event is then sent at
        // once, and always from the non-check set, even when is_check_ is true.
        logMsgD("::requestUserLikeList");
        
            // get active session
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) { // REQ
            // GET on the graph path "me/likes" with no parameters; the callback below handles the
            // first page and, through paging, every later page.
            Request likes_request = new Request(session, "me/likes", null, HttpMethod.GET, new Request.Callback() {

                @Override
                public void onCompleted(Response response_) {
                    
                    boolean is_ok = true, is_in_list = false;
                    
                    try {
                        // Parsing goes on only when handleFBError returns true; false marks the
                        // whole result as an error.
                        if (handleFBError(response_.getError())) {
                            
                            // If another session became active while the request ran, the page is
                            // skipped but is_ok stays true. Example: the session is swapped,
                            // nothing is scanned, paging is refused below, so the not-in-list
                            // event is sent.
                            if (session == Session.getActiveSession()) {
                                
                                GraphObject graph = response_.getGraphObject();
                                JSONObject json_object = null;
                                
                                // A missing graph object or inner JSON leaves is_ok true and
                                // is_in_list false, so only paging or a not-in-list event follows.
                                if (graph != null) {
                                    logMsgD("requestOwnerInfoFB incoming OBJECT string: " + graph.toString());
                                    json_object = graph.getInnerJSONObject();
                                }
                                
                                if (json_object != null) {

                                    try {
                                        // The "data" array of this page is scanned; later pages
                                        // are requested below.
                                        // getString throws when any entry lacks id, name, category
                                        // or created_time. That turns the result into an error
                                        // even if a later entry would have matched.
                                        JSONArray json_array = json_object.getJSONArray("data");
                                        JSONObject json_like = null;
                                        
                                        String like_id = "";
                                        String like_nm = "";
                                        String like_cat = "";
                                        String like_time = "";
                                        
                                        for (int ii = 0; ii < json_array.length(); ii++) {
                                            json_like = json_array.getJSONObject(ii);
                                            like_id   = json_like.getString("id");
                                            like_nm   = json_like.getString("name");
                                            like_cat  = json_like.getString("category");
                                            like_time = json_like.getString("created_time");
                                            
                                            logMsgD(String.format("requestOwnerInfoFB incoming LIKE(%2d): [ID %s NAME %s CAT %s TIME %s]", ii, like_id, like_nm, like_cat, like_time));
                                            // Compared against one fixed id; the loop stops at the
                                            // first match, so later entries on the page are not
                                            // read.
                                            if (like_id.equals("136450046388493")) {
                                                is_in_list = true;
                                                break;
                                            }
                                        }
                                    }
                                    catch (Exception e1_) {
                                        logMsgD(e1_.getLocalizedMessage());
                                        is_ok = false;
                                    }
                                    }
                                }
                        }
                        else {
                            is_ok = false;
                        }
                    }
                    catch (Exception e_) {
                        logMsgD(e_.getLocalizedMessage());
                        is_ok = false;
                    }
                    
                    // The id may be on a later page of the likes: that page's response comes
                    // back here.
                    Request next = (is_ok && !is_in_list && session == Session.getActiveSession()) ? response_.getRequestForPagedResults(Response.PagingDirection.NEXT) : null;
                    if (next != null) {
                        // The same callback handles the next page, and is_ok and is_in_list start
                        // fresh for it. That is enough, because an earlier page only pages on when
                        // it had no match and no error.
                        next.setCallback(this);
                        next.executeAsync();
                        return;
                    }

                    // Exactly one finished event goes out per last response: the error event when
                    // !is_ok, otherwise either in-list or not-in-list.
                    if (!is_check_) {
                        if (!is_ok) sendMessageToHandler(FacebookLikeEvent.REQ_GET_USER_LIKES_LIST_FINISHED_WITH_ERROR);
                        if (is_in_list && is_ok) sendMessageToHandler(FacebookLikeEvent.REQ_GET_USER_LIKES_LIST_FINISHED_ID_ALREADY_IN_LIST);
                        if (!is_in_list && is_ok) sendMessageToHandler(FacebookLikeEvent.REQ_GET_USER_LIKES_LIST_FINISHED_ID_NOT_IN_LIST);
                    } else {
                            // check request
                        if (!is_ok) sendMessageToHandler(FacebookLikeEvent.REQ_GET_USER_LIKES_LIST111_FINISHED_WITH_ERROR);
                        if (is_in_list && is_ok) sendMessageToHandler(FacebookLikeEvent.REQ_GET_USER_LIKES_LIST111_FINISHED_ID_ALREADY_IN_LIST);
                        if (!is_in_list && is_ok) sendMessageToHandler(FacebookLikeEvent.REQ_GET_USER_LIKES_LIST111_FINISHED_ID_NOT_IN_LIST);
                    }
                }
            });
            
            // The started event goes out after the request is built but before it runs, so it
            // always comes before any finished event.
            if (!is_check_) {
                sendMessageToHandler(FacebookLikeEvent.REQ_GET_USER_LIKES_LIST_STARTED);
            } else sendMessageToHandler(FacebookLikeEvent.REQ_GET_USER_LIKES_LIST111_STARTED);
            
            // The batch wraps one request, and its completion callback is empty, so results come
            // only through the request callback above.
            RequestBatch requestBatch = new RequestBatch(likes_request);
            
            requestBatch.addCallback(new RequestBatch.Callback() {
                @Override
                public void onBatchCompleted(RequestBatch requests) {
                }
            });
            
                // execute request
            requestBatch.executeAsync();
        } // REQ
        else {
            sendMessageToHandler(FacebookLikeEvent.REQ_GET_USER_LIKES_LIST_FINISHED_WITH_ERROR);
        }
        
    }
    
    
}
