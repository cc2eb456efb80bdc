/*
 * Turns the results of the platform speech recognizer into app commands. getSpeechIntent builds
 * the recognizer intent. The caller passes the activity result to onActivityResult, which tries
 * each recognized phrase in order with handleCommand until one is handled; if none is, it tells
 * the first listener that nothing was recognized. handleCommand matches phrases against localized
 * command words loaded once by initCommands. It acts through the first registered
 * SpeechRecognitionListener or through PlaybackServiceHelper. The last results, the matched
 * command kind and the stop flag are kept in the singleton for other code to read afterwards.
 */
package com.sollavo.v2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class SpeechToTextUtil {

    /**
     * Kinds of command stored in internalCommand and passed to isCommandAvailable. handleCommand
     * never sets PLAY or STOP.
     */
    public enum Command {PLAY, LIVE, NEXT, PREVIOUS, OPEN_PAGE, STOP, CLOSE_PAGE, ON_DEMAND, RESUME}

    /**
     * English defaults. initCommands replaces them with localized strings when the singleton is
     * built, and because they are static, every use sees the replacement.
     */
    private static String PLAY_COMMAND = "play";
    private static String LIVE_COMMAND = "live";
    private static String NEXT_COMMAND = "next";
    private static String PREVIOUS_COMMAND = "previous";
    private static String RESUME_COMMAND = "resume";
    private static String STOP_PLAYING_COMMAND = "stop";

    private static String OPEN_PAGE_COMMAND = "open page";
    private static String CLOSE_PAGE_COMMAND = "close page";

    /**
     * Implemented by the screen that hosts voice control. handleCommand asks isCommandAvailable
     * before each action except stop, which is dispatched without asking.
     */
    public interface SpeechRecognitionListener {
        boolean isCommandAvailable(Command command);

        Context getRequiredContext();

        void playShow(ArrayList<String> command);

        void requestNotRecognized();

        void playNext();

        void playPrevious();

        void resumePlaying();

        void pauseCommand();

        void openPage(PageModel.Type type, boolean isSide);

        void closePage();
    }

    /**
     * Last command kind matched by handleCommand. It is set before availability is checked, so it
     * stays set even when the listener then refuses the command.
     */
    private Command internalCommand;

    private static SpeechToTextUtil instance;
    /**
     * True from getSpeechIntent until a result with request code 100 arrives.
     */
    private boolean inProgress = false;
    /**
     * The phrase that was handled, set only when handleCommand succeeds.
     */
    private String command;
    /**
     * Replaced by each successful result. It is shared with listeners through
     * getRecognitionResults and cleared in place by a live command or by clearRecognitionResults.
     */
    private ArrayList<String> recognitionResults;
    /**
     * Held for other code through the getter and setter; this class never fills it.
     */
    private ArrayList<Model> recognizedPosts;
    /**
     * Listeners are appended, so the earliest registered one is get(0), the only listener
     * handleCommand and onActivityResult use.
     */
    private ArrayList<SpeechRecognitionListener> speechListeners = new ArrayList<>();
    /**
     * Set by a stop command and stays set until clearStopCommand is called.
     */
    private boolean isStopCommand;


    /**
     * The command words come from LocaleUtils at this moment and are used for the whole life of
     * the singleton.
     */
    private SpeechToTextUtil() {
        initCommands();
    }

    /**
     * If the localized greeting contains "::", a fixed English greeting followed by a blank line
     * replaces it. The tip is appended in either case, so a greeting without the marker is
     * followed directly by the tip text.
     */
    private String buildTip(String tip) {
        String greetings = LocaleUtils.getInstance().getString(R.string.voice_dialog_greetings);
        boolean hasPlaceholder = greetings.contains("::");
        if (hasPlaceholder) {
            greetings = "Hi, how can I help you?" + "\n\n";
        }

        return greetings + tip;
    }

    public static SpeechToTextUtil getInstance() {
        if (instance == null) {
            instance = new SpeechToTextUtil();
        }

        return instance;
    }

    /**
     * Tries one recognized phrase and returns true if it was handled. At least one listener must
     * be registered, because most branches call speechListeners.get(0). The order is: exact stop,
     * then a phrase starting with the play word (live first, otherwise on demand), then open page,
     * close page, next, previous and resume, each matched as a substring. Paths where a command is
     * available but nothing matches fall through to the final false.
     */
    private boolean handleCommand(String command) {
        // Stop needs an exact match after lowercasing, unlike the later commands, which match
        // anywhere in the phrase.
        if (TextUtils.equals(command.toLowerCase(), STOP_PLAYING_COMMAND)) {
            if (speechListeners != null && speechListeners.get(0) != null) {
                boolean isClose = false;
                // Closing is chosen when nothing is playing, or when the current show is both live
                // and endless.
                if (PlaybackDataStore.getInstance().getPlayedShow() == null || (PlaybackDataStore.getInstance().getPlayedShow().isLive() && PlaybackDataStore.getInstance().getPlayedShow().isEndless())) {
                    isClose = true;
                }

                isStopCommand = true;

                //isClose = true, if nothing is played or the show is live and endless
                if (!(speechListeners.get(0).getRequiredContext() instanceof ExpandedPlayerActivity)) {
                    // Outside the expanded player, playback is always stopped with the close flag.
                    // Inside it, a show that can be resumed is only paused.
                    PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), true);
                } else {
                    if (isClose) {
                        PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), isClose);
                    } else
                        speechListeners.get(0).pauseCommand();
                }
            }
            return true;
        }
        if (isPlayableCommand(command)) {
            // Whether live is meant is decided from all the recognized alternatives, not only this
            // phrase; for example, "play live" trims to "live" and matches.
            if (isPlayLiveCommand(recognitionResults)) {
                internalCommand = Command.LIVE;
                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        PlaybackServiceHelper.playLive(speechListeners.get(0).getRequiredContext());
                    }
                    // The shared results are cleared even when live is not available, and success
                    // is still reported. onActivityResult stops iterating right after this returns
                    // true, so clearing the list it loops over does not break that loop.
                    recognitionResults.clear();
                    return true;
                } else {
                    return false;
                }
            } else {
                internalCommand = Command.ON_DEMAND;
                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        // The listener gets the whole result list rather than this one phrase, so
                        // it can search with every alternative.
                        speechListeners.get(0).playShow(getRecognitionResults());
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            if (command.toLowerCase().contains(OPEN_PAGE_COMMAND)) {
                internalCommand = Command.OPEN_PAGE;
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    // With the default words, "open page news" gives the page name "news". That
                    // name must equal a page's type key or its caption, ignoring case.
                    String pageName = command.toLowerCase().replace(OPEN_PAGE_COMMAND, "").trim();
                    ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
                    if (clientFeaturesModel != null) {
                        PagesModel pagesModel = clientFeaturesModel.getPagesModel();
                        if (pagesModel != null && pagesModel.getPages() != null) {
                            for (PageModel page : pagesModel.getPages()) {
                                if (TextUtils.equals(page.getType().getKey().toLowerCase(), pageName.toLowerCase()) ||
                                        TextUtils.equals(page.getCaption(speechListeners.get(0).getRequiredContext()).toLowerCase(), pageName.toLowerCase())) {
                                    if (speechListeners != null && speechListeners.get(0) != null) {
                                        speechListeners.get(0).openPage(page.getType(), page.isItSidePage());
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else if (command.toLowerCase().contains(CLOSE_PAGE_COMMAND)) {
                // Checked after open page, so a phrase that contains both command words takes the
                // open branch.
                internalCommand = Command.CLOSE_PAGE;

                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        speechListeners.get(0).closePage();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (isNextCommand(command)) {
                internalCommand = Command.NEXT;
                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        // When next is not available, the call is skipped and the method falls
                        // through to the final false.
                        speechListeners.get(0).playNext();
                        return true;
                    }
                } else {
                    return false;
                }
            } else if (isPreviousCommand(command)) {
                internalCommand = Command.PREVIOUS;
                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        speechListeners.get(0).playPrevious();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (isResumeCommand(command)) {
                internalCommand = Command.RESUME;
                if (speechListeners != null && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        speechListeners.get(0).resumePlaying();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Static fields are overwritten here. Since the constructor runs only once, a later locale
     * change is not picked up.
     */
    private static void initCommands() {
        PLAY_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_play);
        LIVE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_live);
        NEXT_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_next);
        PREVIOUS_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_previous);
        STOP_PLAYING_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_stop);
        OPEN_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_open_page);
        CLOSE_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_close_page);
        RESUME_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_resume);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 100 must match the request code used when the intent from getSpeechIntent is launched.
        // Results with other codes are ignored and leave inProgress set.
        if (requestCode == 100) {
            inProgress = false;
            // A result that comes while no listener is registered has no one to act for.
            if (resultCode == Activity.RESULT_OK && data != null && !speechListeners.isEmpty()) {
                recognitionResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                boolean isCommandHandled = false;
                // Phrases are tried in the order the recognizer gave them, and the first one
                // handled wins.
                for (String result : recognitionResults) {
                    if (handleCommand(result)) {
                        command = result;
                        isCommandHandled = true;
                        break;
                    }
                }

                // The list was checked as non-empty above, so get(0) is safe here.
                if (!isCommandHandled && speechListeners != null && speechListeners.get(0) != null) {
                    speechListeners.get(0).requestNotRecognized();
                }
            }
        }
    }

    /**
     * Adding the same listener twice keeps both entries; removeSpeechListener removes one entry
     * per call.
     */
    public void addSpeechListener(SpeechRecognitionListener listener) {
        speechListeners.add(listener);
    }

    /**
     * Call only after a successful result has been received; before that the list is null.
     */
    public void clearRecognitionResults() {
        recognitionResults.clear();
    }

    public void clearStopCommand() {
        isStopCommand = false;
    }

    public Command getInternalCommand() {
        return internalCommand;
    }

    public ArrayList<String> getRecognitionResults() {
        return recognitionResults;
    }

    public ArrayList<Model> getRecognizedPosts() {
        return recognizedPosts;
    }

    /**
     * Marks recognition as in progress until onActivityResult sees request code 100. The locale is
     * passed both as the language and as the only additional language.
     */
    public Intent getSpeechIntent(String locale, String message) {
        inProgress = true;

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
        // The additional-languages extra is passed by its raw string key.
        intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{locale});
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, buildTip(message));

        return intent;
    }

    public String getTrimmedCommand(String command) {
        // Lowercases the phrase and removes every occurrence of the play word. With the defaults,
        // "Play Live" becomes "live".
        return command.toLowerCase().replace(PLAY_COMMAND, "").trim();
    }

    public boolean isNextCommand(String trimmedCommand) {
        // Matches when the phrase equals the next word or contains it anywhere, for example "next
        // track".
        return TextUtils.equals(trimmedCommand, NEXT_COMMAND) ||
                (!TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(NEXT_COMMAND));
    }

    public boolean isPlayLiveCommand(String trimmedCommand) {
        return TextUtils.equals(trimmedCommand, LIVE_COMMAND) ||
                (!TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(LIVE_COMMAND));
    }

    public boolean isPlayableCommand(String command) {
        // True only when the lowercased phrase starts with the play word. "play the news"
        // qualifies, but "please play" does not.
        return command.toLowerCase().contains(PLAY_COMMAND) &&
                command.toLowerCase().startsWith(PLAY_COMMAND);
    }

    public boolean isPreviousCommand(String trimmedCommand) {
        return TextUtils.equals(trimmedCommand, PREVIOUS_COMMAND) ||
                (!TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(PREVIOUS_COMMAND));
    }

    public boolean isResumeCommand(String trimmedCommand) {
        return TextUtils.equals(trimmedCommand, RESUME_COMMAND) ||
                (!TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(RESUME_COMMAND));
    }

    public boolean isStopCommandCalled() {
        return isStopCommand;
    }

    public void removeSpeechListener(SpeechRecognitionListener listener) {
        speechListeners.remove(listener);
    }

    public void setRecognizedPosts(ArrayList<Model> recognizedPosts) {
        this.recognizedPosts = recognizedPosts;
    }

    public boolean isPlayLiveCommand(ArrayList<String> commands) {
        // Trims the play word from each alternative and stops at the first that equals or contains
        // the live word. For example, ["play life", "play live"] is true through its second entry.
        boolean result = false;
        for (String command : commands) {
            String trimmedCommand = getTrimmedCommand(command);
            if (TextUtils.equals(trimmedCommand, LIVE_COMMAND) ||
                    (!TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(LIVE_COMMAND))) {
                result = true;
            }

            if (result) break;
        }

        return result;
    }
}
