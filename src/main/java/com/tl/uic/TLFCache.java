/*
 * Buffers capture messages in per-session queues, fills in placeholder slots once the real layout,
 * click, gesture or orientation data arrives, and forwards each queue to EOCore in order. Callers
 * queue messages or placeholders through addMessage, and the update methods later swap a
 * placeholder for its real message at the same index so the order holds. Delayed runnables on the
 * main looper resolve orientation placeholders, match webview DCIDs into layouts and flush a
 * session after the configured ScreenViewUnloadDelay. A flush sends queued messages from the head
 * up to the first unresolved MessagePlaceHolder, passing each through the type filter and the
 * pinch/swipe rule before EOCore numbers and posts it. The state is static and shared across
 * sessions, keyed by session id or layout id.
 */
package com.tl.uic;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ibm.eo.EOCore;
import com.ibm.eo.model.OrientationData;
import com.ibm.eo.model.StorageType;
import com.ibm.eo.util.LogInternal;
import com.tl.uic.model.AndroidState;
import com.tl.uic.model.BaseTarget;
import com.tl.uic.model.ClickPlaceHolder;
import com.tl.uic.model.ClientMessageHeader;
import com.tl.uic.model.ClientState;
import com.tl.uic.model.Control;
import com.tl.uic.model.DCID;
import com.tl.uic.model.Gesture;
import com.tl.uic.model.GesturePlaceHolder;
import com.tl.uic.model.JSBridgeData;
import com.tl.uic.model.Layout;
import com.tl.uic.model.LayoutPlaceHolder;
import com.tl.uic.model.MessagePlaceHolder;
import com.tl.uic.model.MessageType;
import com.tl.uic.model.MobileState;
import com.tl.uic.model.OrientationPlaceHolder;
import com.tl.uic.model.Screenview;
import com.tl.uic.model.ScreenviewType;
import com.tl.uic.util.LayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state, since every field is static, so the singleton from getInstance is only
 * a handle.
 */
final public class TLFCache {
    /**
     * Sequence number stamped on each posted message; starts at 1, grows only after a successful
     * post, and returns to 1 in resetCount.
     */
    private static int count = 1;
    /**
     * Last rotation seen in a client state; -1 means no state has been recorded yet, which makes
     * hasClientStateChanged skip the rotation comparison.
     */
    private static int currentOrientation = -1;
    /**
     * Baseline state from hasClientStateChanged; a new state that equals it makes that method
     * return null.
     */
    private static ClientState prevClientState;
    /**
     * Orientation data passed with every post; refreshed on an orientation change and created by
     * the flush if it is still null.
     */
    private static OrientationData currentOrientationData;
    /**
     * Cached copy of the MessageTypes config string, compared on each filter check so the set is
     * rebuilt only when the setting changes.
     */
    private static String _messageTypes;
    /**
     * Last swipe or pinch seen by sendMessageToEOCore, used to drop the other kind when it follows
     * too closely.
     */
    private static Gesture lastGesture = null;
    /**
     * Pending messages per session id, in send order; a placeholder holds its slot here until it
     * is replaced.
     */
    private static ConcurrentHashMap<String, CopyOnWriteArrayList<ClientMessageHeader>> _tempQueue = new ConcurrentHashMap<String, CopyOnWriteArrayList<ClientMessageHeader>>();
    /**
     * Allowed message type numbers parsed from _messageTypes; only the keys are read.
     */
    private static Hashtable<Integer, Integer> _messageTypesSet = new Hashtable<Integer, Integer>();
    /**
     * Messages that passed the filter while Tealeaf was disabled; posted ahead of the next message
     * once it is enabled.
     */
    private static CopyOnWriteArrayList<ClientMessageHeader> _preQueue = new CopyOnWriteArrayList<ClientMessageHeader>();
    private volatile static TLFCache _myInstance;
    /**
     * Largest offset gap, in the units returned by getOffset, at which a swipe and a pinch still
     * count as a gesture issue.
     */
    static final private int PINCH_SWIPE_GAP = 500;
    static final private String ORIENTATION_CHANGE = "orientationChange";
    /**
     * Matches a type key followed by digits in raw JSON, with either quote before the colon; the
     * part after the colon is the type number.
     */
    static final private String typeNumber = "type(\"|'):[\\d]+";
    static final private Pattern typePattern = Pattern.compile(typeNumber);
    /**
     * Matches a fromWeb key with a true or false value in raw JSON.
     */
    static final private String fromWeb = "fromWeb\":(false|true)";
    static final private Pattern fromWebPattern = Pattern.compile(fromWeb);

    /**
     * Orientation placeholder still waiting to be replaced; updateOrientation clears it after each
     * replacement.
     */
    private static OrientationPlaceHolder lastOPH;
    /**
     * Webview DCIDs reported per parent layout id, consumed by delayLayoutWebviewMatch.
     */
    private static ConcurrentHashMap<String, List<DCID>> _dcids = new ConcurrentHashMap<String, List<DCID>>();
    /**
     * Layouts waiting for their webview DCIDs, keyed by layout id.
     */
    private static ConcurrentHashMap<String, Layout> _layouts = new ConcurrentHashMap<String, Layout>();

    /**
     * How long an orientation placeholder waits before it is resolved.
     */
    private static final int TWO_SECONDS = 2000;

    /**
     * Logical page name of the last screenview offered to addMessage, kept even when that
     * screenview was refused, so repeated views of one page collapse to one.
     */
    private static String _prevLogicalPageName;
    /**
     * Lazy singleton; synchronized so that concurrent first calls create a single instance.
     */
    public synchronized static TLFCache getInstance()
    {
        if (_myInstance == null)
        {
            _myInstance = new TLFCache();
        }
        return _myInstance;
    }

    private TLFCache(){
    }

    /**
     * Queues an orientation placeholder and then a layout placeholder. The order matters:
     * updateOrientation copies device height, width and orientation into a Layout found directly
     * after the orientation slot, which is where the Layout lands once updateMessage replaces this
     * placeholder. Adding the orientation placeholder also schedules its resolution.
     */
    public static LayoutPlaceHolder addLayoutPlaceHolder(String sessionId){
        OrientationPlaceHolder orientationPlaceHolder = new OrientationPlaceHolder(sessionId);
        addMessage(orientationPlaceHolder);
        LayoutPlaceHolder layoutPlaceHolder = new LayoutPlaceHolder(sessionId);
        addMessage(layoutPlaceHolder);
        return layoutPlaceHolder;
    }

    /**
     * Makes a JSBridgeData object from a message and adds it to the temp queue.
     * The message is only queued if Tealeaf is enabled and it passes the
     * message-type filter.
     *
     * @param message
     * @param webviewId
     */
    public static Boolean addMessageFromJSBridge(String message, String webviewId) {
        // Passing false applies the FilterMessageTypes check to the raw string; a message that is
        // queued also schedules a delayed flush of the current session.
        if (Tealeaf.isEnabled() && testMessageType(message, false)){
            Boolean result = addMessage(new JSBridgeData(message, webviewId));
            delayFlush(Tealeaf.getCurrentSessionId());
            return result;
        } else {
            return false;
        }
    }

    /**
     * Queues a message for the current session, with special placement for gestures, orientation
     * placeholders and screenviews. Returns true when queued, and false for null, for a message
     * paused out, for a repeated screenview or when an exception is caught.
     */
    public static Boolean addMessage(ClientMessageHeader message)
    {
        String currentSessionId;

        try{

            if (message == null) {
                return false;
            }

            // With screen capture paused, only LOAD screenviews and geolocation messages pass;
            // every other type is logged and refused.
            if (!Tealeaf.isCaptureScreenContentsEnabled()) {
                Boolean returnFalse = false;
                if (message.getMessageType() == MessageType.SCREENVIEW) {
                    if (((Screenview) message).getScreenviewType() == ScreenviewType.LOAD) {
                        returnFalse = false;
                    } else
                        returnFalse = true;
                } else if (message.getMessageType() != MessageType.GEOLOCATION) {
                    returnFalse = true;
                }
                if (returnFalse){
                    LogInternal.log("Not added to queue:" + message.getJSON().toString());
                    return false;
                }
            }

            currentSessionId = Tealeaf.getCurrentSessionId();

            if (message instanceof Gesture) {
                // Index of the last element; with fewer than two queued messages the backwards
                // search is skipped and the gesture is appended.
                int size = getTempMessages(currentSessionId).size() - 1;
                boolean addedGesture = false;

                // Example: queue [Screenview, Control, Layout] gives size 2; i=2 is a Layout, i=1
                // is a Control, so the gesture is inserted at index 2, giving [Screenview,
                // Control, Gesture, Layout].
                if (size > 0) {
                    // Walks backwards so the gesture lands just after the most recent Control.
                    // Setting i to -1 ends the loop after the first match.
                    for (int i = size; i >= 0; i--) {
                        if (getTempMessages(currentSessionId).get(i) instanceof Control) {
                            getTempMessages(currentSessionId).add(i + 1, message);
                            i = -1;
                            addedGesture = true;
                        }
                    }
                }

                // No Control was found, so the gesture goes to the end.
                if (!addedGesture) {
                    getTempMessages(currentSessionId).add(message);
                }
            } else if (message instanceof OrientationPlaceHolder) {

                // Only the first outstanding placeholder is remembered in lastOPH; later ones are
                // queued without taking its place, and updateOrientation replaces every queued one
                // by type anyway.
                if (lastOPH == null) {
                    lastOPH = (OrientationPlaceHolder) message;
                    getTempMessages(currentSessionId).add(message);
                } else {
                    getTempMessages(currentSessionId).add(message);
                }

                // After the wait, on the main thread, updateOrientation fills this placeholder
                // with the device state of that moment.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateOrientation((OrientationPlaceHolder) message);
                    }
                }, TWO_SECONDS);
            }else if (message instanceof Screenview) {
                Boolean hasAddedScreenview = false;
                // A screenview whose logical page name equals the previous one, ignoring case, is
                // refused; for example HOME right after Home.
                if (_prevLogicalPageName != null && 
                		((Screenview) message).getLogicalPageName().equalsIgnoreCase(_prevLogicalPageName))
                {
                    LogInternal.log("Not added to queue due to " + _prevLogicalPageName + " already in queue. Message not added:" + message.getJSON().toString());
                	hasAddedScreenview = false;
                } else
                {
                	getTempMessages(currentSessionId).add(message);
                	hasAddedScreenview = true;
                }
                
                // Recorded whether or not the screenview was queued, so a refused repeat still
                // counts as the previous page.
                _prevLogicalPageName = ((Screenview) message).getLogicalPageName();                
                
                if (!hasAddedScreenview)
                	return false;
            }else
            {            	
            	getTempMessages(currentSessionId).add(message);
            }

            LogInternal.log("Added to queue:" + message.getJSON().toString());
            return true;
        } catch (Exception exc) {
            com.tl.uic.util.LogInternal.logException(exc, "Tealeaf library error:  Trying to addMessage.");
            return false;
        }

    }

    /**
     * Replaces a layout placeholder with its Layout at the same index, or removes the placeholder
     * when layout is null. A Layout that cannot update yet and still has webview DCIDs pending is
     * refused, because delayLayoutWebviewMatch calls back here once every DCID is matched. With no
     * placeholder found, a non-null layout is appended. A true result may schedule a flush.
     */
    public static Boolean updateMessage(ClientMessageHeader layout, LayoutPlaceHolder layoutPlaceHolder){
        Boolean hasBeenUpdated = false;

        if (layout == null || layoutPlaceHolder == null) {
            LogInternal.log("Unable to add type 10 for  layout is null, might have been garbage collected.", Log.INFO);
        }

        if (layout instanceof Layout){
            // Example: canUpdate false with two webviews still awaiting DCIDs returns false here;
            // once delayLayoutWebviewMatch has matched both, the map is empty and the update goes
            // ahead.
            if (((Layout) layout).getCanUpdate() == false && ((Layout) layout).getWebViewDCIDs().size() > 0){
                return hasBeenUpdated;
            }
        }

        if (getTempMessages(layoutPlaceHolder.getSessionId()) != null &&
                getTempMessages(layoutPlaceHolder.getSessionId()).contains(layoutPlaceHolder)){
            CopyOnWriteArrayList<ClientMessageHeader> temp = getTempMessages(layoutPlaceHolder.getSessionId());
            // Holding the list lock keeps the indexOf and set pair together against the other
            // update methods, which lock the same list.
            synchronized (temp) {
                if (layout == null  && temp.contains(layoutPlaceHolder)) {
                    getTempMessages(layoutPlaceHolder.getSessionId()).remove(layoutPlaceHolder);
                } else {
                    temp.set(temp.indexOf(layoutPlaceHolder), layout);
                    hasBeenUpdated = getTempMessages(layoutPlaceHolder.getSessionId()).contains(layout);
                }
            }
        }

        // The placeholder was absent, for example already flushed or never queued, so the layout
        // is forced in at the tail rather than lost.
        if (!hasBeenUpdated && layout != null){
            LogInternal.log("Did not find in queue the placeholder for type 10. Will force into queue");
            hasBeenUpdated = getTempMessages(layoutPlaceHolder.getSessionId()).add(layout);
        }

        flushUpdatedPlaceHolders(hasBeenUpdated);

        return hasBeenUpdated;
    }

    /**
     * Schedules a delayed flush only when an update succeeded and FlushUpdatedPlaceHolders is
     * enabled; returns false otherwise.
     */
    private static Boolean flushUpdatedPlaceHolders(Boolean doWork) {
        if (doWork) {
            if (EOCore.getConfigItemBoolean("FlushUpdatedPlaceHolders", TealeafEOLifecycleObject.getInstance())) {
                return delayFlush(Tealeaf.getCurrentSessionId());
            }
        }
        return false;
    }

    /**
     * Returns a new list of the session's messages that are instances of cls, so callers can
     * change the live queue while looping over it; empty when the session has no queue.
     */
    private static CopyOnWriteArrayList<ClientMessageHeader> getMessagesByType (String currentSessionId, Class<?> cls){
        CopyOnWriteArrayList<ClientMessageHeader> typedMessages  = new CopyOnWriteArrayList<ClientMessageHeader>();
        CopyOnWriteArrayList<ClientMessageHeader> queueMessages;

        if (_tempQueue != null && _tempQueue.containsKey(currentSessionId)) {
            queueMessages = _tempQueue.get(currentSessionId);
            for (ClientMessageHeader messageHeader : queueMessages){
                if ( cls.isInstance(messageHeader) ){
                    typedMessages.add(messageHeader);
                }
            }
        }
        return typedMessages;
    }

    /**
     * Replaces every queued orientation placeholder with the current client state when that state
     * has changed, or when oph still waits in the queue. It then copies the device size and
     * orientation into a Layout sitting directly after each slot.
     */
    public static Boolean updateOrientation(OrientationPlaceHolder oph){
        Boolean hasBeenUpdated = false;
        String currentSessionId;
        try {
            // Null here means the state has not changed since the last check.
            ClientState clientState = TLFCache.hasClientStateChanged();
            // The state is unchanged but this placeholder is still queued, so a fresh state is
            // built anyway rather than leaving the slot unresolved.
            if (clientState == null && oph != null && getTempMessages(Tealeaf.getCurrentSessionId()).contains(oph)) {
                clientState = createClientState();
            }

            if (clientState != null) {
                LogInternal.log("updateOrientation clientState:" + clientState.getJSON().toString());
                if (lastOPH == null && oph != null){
                    lastOPH = oph;
                }

                if (lastOPH != null) {
                    if (getTempMessages(Tealeaf.getCurrentSessionId()) != null) {

                        currentSessionId = Tealeaf.getCurrentSessionId();

                        // Every queued orientation placeholder receives the same clientState
                        // object, not only oph.
                        CopyOnWriteArrayList<ClientMessageHeader> messages = getMessagesByType(Tealeaf.getCurrentSessionId(), OrientationPlaceHolder.class);
                        for (ClientMessageHeader message : messages) {

                            int index = getTempMessages(currentSessionId).indexOf(message);
                            
                            // A placeholder can leave the queue between the snapshot and this
                            // lookup, for example when a flush has sent it.
                            if (index == -1)
                            	continue;
                            
                            getTempMessages(currentSessionId).set(index, clientState);

                            // The slot after a placeholder holds the layout queued by
                            // addLayoutPlaceHolder; its size and orientation are aligned with the
                            // state just written.
                            index = index + 1;
                            if (index < getTempMessages(currentSessionId).size() && getTempMessages(currentSessionId).get(index) instanceof Layout) {
                                ((Layout) getTempMessages(currentSessionId).get(index)).setDeviceHeight(clientState.getMobileState().getDeviceHeight());
                                ((Layout) getTempMessages(currentSessionId).get(index)).setDeviceWidth(clientState.getMobileState().getDeviceWidth());
                                ((Layout) getTempMessages(currentSessionId).get(index)).setOrientation(clientState.getMobileState().getPageOrientation());
                            }

                            // The result reflects only the last placeholder handled.
                            hasBeenUpdated = getTempMessages(currentSessionId).contains(clientState);
                            lastOPH = null;
                        }
                    }
                } else {
                    // No placeholder is pending, so the changed state goes to the tail as a
                    // message of its own.
                    getTempMessages(Tealeaf.getCurrentSessionId()).add(clientState);
                }
            }

        } catch (Exception e) {
            LogInternal.logException(TealeafEOLifecycleObject.getInstance().name(), e);
        }
        return hasBeenUpdated;
    }

    /**
     * Schedules flushSessionId for the session after ScreenViewUnloadDelay milliseconds on the
     * main looper. A delay of zero or less schedules nothing and only logs, yet the method still
     * returns true.
     */
    public static Boolean delayFlush(final String sessionId) {
        int delay = EOCore.getConfigItemInt("ScreenViewUnloadDelay", TealeafEOLifecycleObject.getInstance());

        if (delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    flushSessionId(sessionId);
                }
            }, delay);
        } else {
            LogInternal.log("There was an issue getting value from key ScreenViewUnloadDelay TealeafAdvancedConfig.json which should not be " + delay);
        }
        return true;
    }

    /**
     * Returns the session's queue, creating an empty one on first use; putIfAbsent keeps whichever
     * list got in first if two threads create one at once.
     */
    private static CopyOnWriteArrayList<ClientMessageHeader> getTempMessages(String currentSessionId) {
        if (_tempQueue != null) {
            if (!_tempQueue.containsKey(currentSessionId)) {
                _tempQueue.putIfAbsent(currentSessionId, new CopyOnWriteArrayList<ClientMessageHeader>());
            }
        }
        return _tempQueue.get(currentSessionId);
    }

    /**
     * Applies the type filter and the pinch/swipe rule, then posts the message with the sequence
     * count. While Tealeaf is disabled, the message goes to the pre-queue instead.
     */
    private static Boolean sendMessageToEOCore(String currentSessionId, ClientMessageHeader message, OrientationData currentOrientationData) {
    	Boolean hasBeenAdded = false;
    	Boolean hasGestureIssue = false;

        if (message == null)
	    	return hasBeenAdded;

        // False selects the FilterMessageTypes setting; a filtered message returns false and is
        // not pre-queued either.
        if (!testMessageType(message, false))
            return hasBeenAdded;
        /**
         * Drops a swipe and a pinch that follow each other within PINCH_SWIPE_GAP.
         */
        if (message instanceof Gesture) {
            Gesture gesture = (Gesture)message;
        	if (gesture.getEventInfo() != null && (("swipe".equals(gesture.getEventInfo().getTlEvent()) || "pinch".equals(gesture.getEventInfo().getTlEvent())))){
        		if (lastGesture != null) {
        			if ("pinch".equals(gesture.getEventInfo().getTlEvent())){
        				if ("swipe".equals(lastGesture.getEventInfo().getTlEvent())){
            				// Example: a swipe at offset 1000 and then a pinch at 1300 give an
            				// absolute gap of 300, below 500, so the pinch is dropped; at 1600 it
            				// would pass. Two swipes or two pinches are not compared.
            				long diff = message.getOffset() - lastGesture.getOffset();

                            if (Math.abs(diff) < PINCH_SWIPE_GAP) {
            					hasGestureIssue = true;
            				}
        				}
        			}else if (("swipe".equals(gesture.getEventInfo().getTlEvent()))){
        				if ("pinch".equals(lastGesture.getEventInfo().getTlEvent())){
            				long diff = message.getOffset() - lastGesture.getOffset();

                            if (Math.abs(diff) < PINCH_SWIPE_GAP) {
            					hasGestureIssue = true;
            				}
        				}
        			}
                }
        		// Updated even when this gesture is dropped, so the next comparison is made
        		// against it.
        		lastGesture = gesture;

                if (hasGestureIssue)
                	return hasBeenAdded;
        	}
        }

        if (Tealeaf.isEnabled()){

            // Send messages held back while Tealeaf was disabled first.
            if (_preQueue.size() > 0) {
                for (ClientMessageHeader clientMessage : _preQueue) {
                    // Each pre-queued message is posted under this call's session id and
                    // orientation data and is numbered ahead of the current message.
                    sendPostToEOCore(currentSessionId, clientMessage, currentOrientationData);
                }
                _preQueue.clear();
            }

            hasBeenAdded = sendPostToEOCore(currentSessionId, message, currentOrientationData);
        } else {
            // While disabled the message is held, and the result tells whether it was held, not
            // whether it was posted.
            hasBeenAdded = _preQueue.add(message);
        }
        return hasBeenAdded;
    }

    /**
     * Stamps the current count and posts through EOCore; count advances only on success, so a
     * failed post's number goes to the next message.
     */
    private static Boolean sendPostToEOCore(String currentSessionId, ClientMessageHeader message, OrientationData currentOrientationData){
        Boolean hasBeenAdded = false;
        message.setCount(count);
        hasBeenAdded = EOCore.postMessage(TealeafEOLifecycleObject.getInstance(),
                message, currentSessionId, currentOrientationData);
        if (hasBeenAdded){
            StringBuffer logMessage = new StringBuffer("SessionId:");
            logMessage.append(currentSessionId);
            logMessage.append(" Added:");
            logMessage.append(message.getJSON().toString());
            LogInternal.log(logMessage.toString());

            count++;
        }
        return hasBeenAdded;
    }

    /**
     * Clearing lastGesture too keeps a swipe or pinch from before the reset from cancelling one
     * after it.
     */
    public static void resetCount()
    {
        count = 1;
        lastGesture = null;
    }

    /**
     * Sends the session's queue up to its first unresolved placeholder, leaving that placeholder
     * and what follows it for a later flush.
     */
    private static void flushSessionId(String sessionId) {
        if (_tempQueue != null &&
                _tempQueue.containsKey(sessionId)) {

            if (!flushTempQueueScreenview(sessionId, false)) {
                return;
            }
        }
    }

    /**
     * Registers the layout under its id and starts the polling cycle that waits for its webview
     * DCIDs.
     */
    public static void setLayout(Layout layout) {
        _layouts.put(layout.getId(), layout);
        TLFCache.delayLayoutWebviewMatch(layout.getId());
    }

    /**
     * Waits until both the layout and its webview DCIDs are registered. It then writes each DCID
     * into the matching webview control and places the layout in the queue once no webview is
     * still waiting. It reschedules itself after each delay for as long as either piece is
     * missing or a webview still waits, which has no retry limit.
     */
    public static Boolean delayLayoutWebviewMatch(final String parentLayoutId) {
        // Same delay key as delayFlush; at zero or below no attempt is scheduled, so the layout
        // stays in _layouts and does not reach the queue from here.
        int delay = EOCore.getConfigItemInt("ScreenViewUnloadDelay", TealeafEOLifecycleObject.getInstance());

        if (delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    String dcidValue;
                    Layout layout = _layouts.get(parentLayoutId);
                    List<DCID> dcids = _dcids.get(parentLayoutId);
                    if (layout != null && dcids != null) {
                        // do webview replacement here.
                        Iterator<DCID> iter = dcids.iterator();
                        DCID dcid;
                        while (iter.hasNext()) {
                            // A missing DCID object or a missing DCID value is written as
                            // dcid-none.
                            dcidValue = "dcid-none";
                            dcid = iter.next();

                            if (dcid == null) {
                                dcidValue = "dcid-none";
                            } else if (dcid.getDcid() == null) {
                                dcidValue = "dcid-none";
                            } else {
                                dcidValue = dcid.getDcid();
                            }

                            // Only a DCID whose webview id is still pending in the layout is
                            // applied: that webview's control gets the value in its dcid state and
                            // the entry leaves the pending map, so the map empties once each
                            // webview is matched. Unknown or repeated ids are skipped.
                            if (dcid != null &&
                                    dcid.getWebviewId() != null &&
                                    layout.getWebViewDCIDs().get(dcid.getWebviewId()) != null) {
                                layout.getWebViewDCIDs().get(dcid.getWebviewId()).getCurrentState().put("dcid", dcidValue);
                                layout.getWebViewDCIDs().remove(dcid.getWebviewId());
                            }

                        }

                        // All webviews are matched. A layout made of a single alert control has
                        // its nested background and alert layouts turned into control JSON arrays
                        // before it is queued.
                        if (layout.getWebViewDCIDs().size() <= 0) {
                            if (layout.getControls().size() == 1 &&
                                    "alert".equalsIgnoreCase(layout.getControls().get(0).getTlType())) {
                                if (layout.getControls().get(0).getCurrentState() != null &&
                                        layout.getControls().get(0).getCurrentState().get("background") != null &&
                                        layout.getControls().get(0).getCurrentState().get("alert") != null) {
                                    // fix alert.
                                    layout.getControls().get(0).getCurrentState().put("background", LayoutUtil.getControlsJsonArray((Layout) layout.getControls().get(0).getCurrentState().get("background")));
                                    layout.getControls().get(0).getCurrentState().put("alert", LayoutUtil.getControlsJsonArray((Layout) layout.getControls().get(0).getCurrentState().get("alert")));
                                }
                            }
                            _dcids.remove(parentLayoutId);
                            // The pending map is now empty, so the canUpdate check in
                            // updateMessage lets it through; the layout then replaces its
                            // placeholder or is appended.
                            updateMessage(layout, layout.getLayoutPlaceHolder());

                            delayFlush(layout.getSessionId());

                            _layouts.remove(parentLayoutId);
                            _dcids.remove(parentLayoutId);

                        } else {
                            // some webviews still wait for their DCIDs
                            delayLayoutWebviewMatch(parentLayoutId);
                        }

                    } else {
                        // try again until both the layout and its DCIDs are present
                        delayLayoutWebviewMatch(parentLayoutId);
                    }
                }
            }, delay);
        } else {
            LogInternal.log("There was an issue getting value from key ScreenViewUnloadDelay TealeafAdvancedConfig.json which should not be " + delay);
        }
        return true;
    }

    /**
     * Records a DCID for a webview under its parent layout, ignored while Tealeaf is disabled.
     * Several DCIDs may be recorded for one layout, and delayLayoutWebviewMatch tries each in
     * order.
     */
    public static void setDCID(String webviewId, String dcid, String parentLayoutId){
    	if (!Tealeaf.isEnabled()) {
            LogInternal.log("Tealeaf is disabled.");
    		return;
    	}

        if (_dcids.get(parentLayoutId) == null) {
            _dcids.put(parentLayoutId, new ArrayList<DCID>());
        }

        _dcids.get(parentLayoutId).add(new DCID(webviewId, dcid, parentLayoutId));
    }

    /**
     * Returns null while Tealeaf is disabled or when no DCID has been recorded for the layout.
     */
    public static List<DCID> getDCID(String parentLayoutId){
    	if (!Tealeaf.isEnabled()) {
            LogInternal.log("Tealeaf is disabled.");
    		return null;
    	}

    	List<DCID> dcids = null;
    	
    	if (_dcids != null){
    		dcids = _dcids.get(parentLayoutId);
    	}
        return dcids;
    }

    /**
     * Builds the current state and returns it only if it differs from the baseline by equals;
     * otherwise it returns null, as it does when an exception is caught. The first state ever, or
     * one whose rotation differs from currentOrientation, is tagged as an orientationChange event
     * and refreshes currentOrientationData. The returned state becomes the new baseline.
     */
    synchronized public static ClientState hasClientStateChanged(){
        ClientState result = null;

        try {
            ClientState currentClientState = createClientState();

            if (prevClientState == null || !prevClientState.equals(currentClientState)) {
                // Example: currentOrientation 0 and a new rotation of 1 tag the event; an unequal
                // state with the same rotation is returned without the tag.
                if (prevClientState != null && currentOrientation != -1) {
                    if (currentClientState.getMobileState().getOrientation() != currentOrientation) {
                        currentClientState.setEvent(ORIENTATION_CHANGE);
                        LogInternal.log("Orientation changed:" + currentClientState.getMobileState().getOrientation());
                        currentOrientationData = EOCore.getEnvironmentalDataService().createOrientationData();
                    }
                }

                if (prevClientState == null && currentClientState != null) {
                    currentClientState.setEvent(ORIENTATION_CHANGE);
                    LogInternal.log("Orientation changed:" + currentClientState.getMobileState().getOrientation());
                    currentOrientationData = EOCore.getEnvironmentalDataService().createOrientationData();
                }

                prevClientState = currentClientState;
                currentOrientation = prevClientState.getMobileState().getOrientation();
                result = prevClientState;
            }
        } catch (Exception exc) {
            com.tl.uic.util.LogInternal.logException(exc, "Tealeaf library error:  Trying to check hasClientStateChanged.");
        }
        return result;
    }

    /**
     * Snapshots storage, memory, battery, IP, carrier, rotation, screen size, connection and
     * keyboard state from the environmental data service. When that service is null, the returned
     * state carries empty mobile and Android parts.
     */
    public static ClientState createClientState(){
        ClientState clientState = new ClientState();
        MobileState mobileState = new MobileState();
        AndroidState androidState = new AndroidState();

        if (EOCore.getEnvironmentalDataService() != null) {
            mobileState.setFreeStorage(EOCore.getEnvironmentalDataService().getStorage(StorageType.PHONE_FREE));
            mobileState.setFreeMemory(EOCore.getEnvironmentalDataService().getAvailableMemory());

            if (EOCore.getEnvironmentalDataService().getBatteryReceiver() != null) {
                mobileState.setBattery(EOCore.getEnvironmentalDataService().getBatteryReceiver().getValue());
            }

            // With RemoveIp on, both the IPv4 and IPv6 fields get the configured IpPlaceholder
            // text in place of the device addresses.
            if (EOCore.getConfigItemBoolean("RemoveIp", TealeafEOLifecycleObject.getInstance())){
                mobileState.setIp(EOCore.getConfigItemString("IpPlaceholder", TealeafEOLifecycleObject.getInstance()));
                mobileState.setIpv6(EOCore.getConfigItemString("IpPlaceholder", TealeafEOLifecycleObject.getInstance()));
            } else {
                mobileState.setIp(EOCore.getEnvironmentalDataService().getIpAddress());
                mobileState.setIpv6(EOCore.getEnvironmentalDataService().getIpv6Address());
            }

            mobileState.setCarrier(EOCore.getEnvironmentalDataService().getCarrier());
            mobileState.setOrientation(EOCore.getEnvironmentalDataService().getRotation());
            mobileState.setPageOrientation(EOCore.getEnvironmentalDataService().getPageOrientation());

            mobileState.setDeviceHeight(EOCore.getEnvironmentalDataService().getDeviceHeight());
            mobileState.setDeviceWidth(EOCore.getEnvironmentalDataService().getDeviceWidth());
            if (EOCore.getEnvironmentalDataService().getConnectionReceiver() != null) {
                mobileState.setConnectionType(EOCore.getEnvironmentalDataService().getConnectionReceiver().getConnectionType());
                mobileState.setNetworkReachability(EOCore.getEnvironmentalDataService().getConnectionReceiver().getNetworkReachability());
            }
            androidState.setKeyboardStateType(EOCore.getEnvironmentalDataService().getKeyboardStateType());
        }

        mobileState.setAndroidState(androidState);
        clientState.setMobileState(mobileState);
        return clientState;
    }

    /**
     * Sends every session's whole queue, placeholders included, then restarts the numbering and
     * the gesture comparison.
     */
    synchronized public static Boolean terminate(){
        flush(true);
        resetCount();
        return true;
    }

    /**
     * Flushes every session. With cleanQueue true each message goes out, placeholders included;
     * with false each session stops at its first placeholder, and the method returns false as soon
     * as one session's flush reports failure.
     */
    public static Boolean flush(Boolean cleanQueue){
        Boolean hasFlushed;

        if (_tempQueue != null){
            for ( Map.Entry<String, CopyOnWriteArrayList<ClientMessageHeader>> entry : _tempQueue.entrySet()) {
                hasFlushed = flushTempQueueScreenview(entry.getKey(), cleanQueue);
                if (!cleanQueue && !hasFlushed) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sends queued messages from the head and removes the ones handled. Without cleanQueue it
     * stops at the first MessagePlaceHolder: for [A, B, P, C] with P a placeholder, A and B go out
     * and [P, C] remains. Messages refused by the filter are removed as well. A null sessionId
     * makes the current session id the one sent with each message.
     */
    protected static Boolean flushTempQueueScreenview(String sessionId, Boolean cleanQueue){
        String sendSessionId;

        sendSessionId = (sessionId == null)? Tealeaf.getCurrentSessionId(): sessionId;

        // Check if the sessionId has messages in the queue
        if(_tempQueue != null && _tempQueue.get(sessionId) != null && _tempQueue.get(sessionId).size() > 0) {
            // send the data to EO
            // check if there is an on-going currentOrientationData
            if (null == currentOrientationData) {
                // Created once and reused by later flushes until hasClientStateChanged replaces it
                // on an orientation change.
                currentOrientationData = EOCore.getEnvironmentalDataService().createOrientationData();
            }

            List<ClientMessageHeader> messagesToRemove = new ArrayList<ClientMessageHeader>();
            List<ClientMessageHeader> messages = _tempQueue.get(sessionId);
            // The list's iterator is a snapshot, so messages added during the loop are neither
            // sent nor removed here.
            Iterator<ClientMessageHeader> iter = messages.iterator();

            ClientMessageHeader message;
            while (iter.hasNext()) {
                message = iter.next();

                if (message instanceof MessagePlaceHolder && !cleanQueue) {
                    break;
                }
                messagesToRemove.add(message);
                sendMessageToEOCore(sendSessionId, message, currentOrientationData);
            }

            // removeAll rather than clear keeps any message queued while this flush ran.
            messages.removeAll(messagesToRemove);
        }
        return true;
    }
    
    private static Boolean getFilterMessageTypes(){
        return EOCore.getConfigItemBoolean("FilterMessageTypes", TealeafEOLifecycleObject.getInstance());
    }
    
    private static Boolean getAddMessageTypeHeader(){
        return EOCore.getConfigItemBoolean("AddMessageTypeHeader", TealeafEOLifecycleObject.getInstance());
    }
    
    /**
     * A comma-separated list of type numbers, for example 1,4,10.
     */
    private static String getMessageTypes(){
        return EOCore.getConfigItemString("MessageTypes", TealeafEOLifecycleObject.getInstance());
    }
    
    
    /**
     * Returns whether a message passes the type filter. fromPost false applies FilterMessageTypes
     * and true applies AddMessageTypeHeader; when the selected flag is off, every non-null message
     * passes. A ClientMessageHeader passes if its type number is in the set; a raw string passes
     * if any type key in it matches.
     */
    public static Boolean testMessageType(Object message, Boolean fromPost) {
    	int i;
        Integer integer;
    	
    	if (message == null)
        	return false;
    	
        // && binds tighter than ||, so this reads as (filter and not fromPost) or (header and
        // fromPost).
        if (getFilterMessageTypes() && !fromPost || getAddMessageTypeHeader() && fromPost) {
        	/**
        	 * Rebuild the set only when the configured message types have changed.
        	 */
        	if (_messageTypes == null || !_messageTypes.equals(getMessageTypes())) {
        		_messageTypesSet.clear();
        		_messageTypes = getMessageTypes();

                // Example: 1,4,10 yields the set {1, 4, 10}; an entry that does not parse as an
                // integer makes parseInt throw out of this method.
                String[] mtypes = _messageTypes.split(",");
	            for(i=0; i < mtypes.length; i++) {
	            	integer = Integer.parseInt(mtypes[i]);
	                _messageTypesSet.put(integer, integer);
	            }
        	}

        	if (message instanceof ClientMessageHeader){
        		if (!_messageTypesSet.containsKey(((ClientMessageHeader)message).getMessageType().getValue())){
        			return false;
        		}
        	}else if (message instanceof String){
    	        // Example: a string holding a type key of 4 passes when 4 is allowed; a string
    	        // with no type key fails.
    	        Matcher matcher = typePattern.matcher((String)message);
    	        while (matcher.find()){
    	            String[] type = matcher.group().split(":");
    	            if (_messageTypesSet.containsKey(Integer.parseInt(type[1]))){
    	            	return true;
    	            }
    	        }
    	        return false;
        	}
        }
        return true;
    }
    
    /*
     * Gets the message types from a jsonPost as a comma separated string.
     */
    public static String getMessageTypes(String jsonPost) {
    	if (jsonPost == null)
    		return null;
    	String messageTypes = null;
    	TreeSet<Integer> messageTypesSet = new TreeSet<Integer>();
        Matcher matcher = typePattern.matcher(jsonPost);
        while (matcher.find()){
            String[] type = matcher.group().split(":");
            messageTypesSet.add(Integer.parseInt(type[1]));
        }
        
        if (!messageTypesSet.isEmpty()) {
        	messageTypes = messageTypesSet.toString().replace("[", "").replace("]", "");
        }
    	return messageTypes;
    }

    /**
     * Returns true when any fromWeb key in the JSON is true; for example false and then true give
     * {false, true}, so true. Null input or no key gives false.
     */
    public static Boolean testHasUICData(String jsonPost) {
        Boolean hasUICData = false;
        if (jsonPost == null)
            return hasUICData;

        TreeSet<Boolean> fromWebSet = new TreeSet<Boolean>();
        Matcher matcher = fromWebPattern.matcher(jsonPost);

        while (matcher.find()){
            String[] type = matcher.group().split(":");
            fromWebSet.add(Boolean.parseBoolean(type[1]));
        }

        if (!fromWebSet.isEmpty() && fromWebSet.contains(true)) {
            hasUICData = true;
        }
        return hasUICData;
    }

    /**
     * Replaces a gesture placeholder with the gesture at the same index; a gesture without touches
     * removes the placeholder and returns false. If nothing was replaced, the gesture is appended
     * unless capture is paused. Returns null when an exception is caught.
     */
    protected static Boolean updateGesture(Gesture gesture, GesturePlaceHolder gesturePlaceHolder) {
        Boolean hasBeenUpdated = false;
        String sessionId;

        if (gesture == null || gesturePlaceHolder == null) {
            LogInternal.log("Unable to add type 11 for  gesture is null, might have been garbage collected.");
            return false;
        }

        sessionId = gesturePlaceHolder.getSessionId();

        try {
            if (getTempMessages(sessionId) != null && getTempMessages(sessionId).contains(gesturePlaceHolder)) {
                CopyOnWriteArrayList<ClientMessageHeader> temp = getTempMessages(gesturePlaceHolder.getSessionId());
                synchronized (temp) {
                    if ((gesture == null || gesture.getTouches() == null) && temp.contains(gesturePlaceHolder)) {
                        temp.remove(temp.indexOf(gesturePlaceHolder));
                        return false;
                    } else {
                        temp.set(temp.indexOf(gesturePlaceHolder), gesture);
                        hasBeenUpdated = getTempMessages(sessionId).contains(gesture);
                    }
                }

            }
            if (!hasBeenUpdated && !Tealeaf.isCaptureScreenContentsEnabled()) {
                LogInternal.log("Gesture not added to queue, pause is set for page.");
                return false;
            }
            if (gesture != null && !hasBeenUpdated) {
                LogInternal.log("Did not find in queue the placeholder for type 11. Will force into queue");
                // Forced to the tail of the placeholder's session, which need not be the current
                // session.
                hasBeenUpdated = getTempMessages(gesturePlaceHolder.getSessionId()).add(gesture);
            }

            flushUpdatedPlaceHolders(hasBeenUpdated);
        } catch (Exception exc) {
            com.tl.uic.util.LogInternal.logException(exc, "Tealeaf library error:  Trying to updateGesture.");
            return null;
        }

        return hasBeenUpdated;
    }

    /**
     * Same pattern for clicks: a control without a target removes its placeholder. The pause check
     * runs after any replacement at the same index, so a replaced placeholder stays replaced while
     * the method returns false and skips the flush. Returns null when an exception is caught.
     */
    protected static Boolean updateClick(Control control, ClickPlaceHolder clickPlaceHolder) {
        Boolean hasBeenUpdated = false;
        String sessionId;

        if (control == null || clickPlaceHolder == null) {
            LogInternal.log("Unable to add type 4 for  gesture is null, might have been garbage collected.");
            return false;
        }

        sessionId = clickPlaceHolder.getSessionId();

        try {
            if (getTempMessages(clickPlaceHolder.getSessionId())!= null &&
                    getTempMessages(sessionId).contains(clickPlaceHolder)) {
                if (control == null || control.getTarget() == null) {
                    getTempMessages(sessionId).remove(clickPlaceHolder);
                } else {
                    CopyOnWriteArrayList<ClientMessageHeader> temp = getTempMessages(clickPlaceHolder.getSessionId());
                    synchronized (temp) {
                        temp.set(temp.indexOf(clickPlaceHolder), control);
                    }
                    hasBeenUpdated = getTempMessages(clickPlaceHolder.getSessionId()).contains(control);
                }

            }
            if (!Tealeaf.isCaptureScreenContentsEnabled()) {
                LogInternal.log("Click not added to queue, pause is set for page.");
                return false;
            }
            // A forced append needs a target; a control without one either took its placeholder
            // out of the queue above or was never queued.
            if (control != null && control.getTarget() != null && !hasBeenUpdated) {
                LogInternal.log("Did not find in queue the placeholder for type 4. Will force into queue");
                hasBeenUpdated = getTempMessages(clickPlaceHolder.getSessionId()).add(control);
            }
            flushUpdatedPlaceHolders(hasBeenUpdated);
        } catch (Exception exc) {
            com.tl.uic.util.LogInternal.logException(exc, "Tealeaf library error:  Trying to updateClick.");
            return null;
        }

        return hasBeenUpdated;
    }

}
