/*
 * Walks a story tree loaded from story.json and turns its nodes, one at a time, into Page objects
 * for a player to show. The constructor loads the tree. Each next call runs nextNode, a
 * depth-first walk held in currentNodeList and currentNode plus two parallel stacks. The walk
 * passes through Chapter, Scene and Presentation containers and stops at the next Page, More or
 * Choice node. next then builds either a content page with createPageFromNode or a branch menu
 * with createMenuFromNode, and attaches the current chapter; the caller answers a menu by passing
 * the chosen branch id to the following next call, and inMore, inChoice and visitedBranches carry
 * that choice between calls.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.Context;
import android.util.Log;

import gr.zaltelin.di.madgik.fernweh.data.Book;
import gr.zaltelin.di.madgik.fernweh.data.BookPage;
import gr.zaltelin.di.madgik.fernweh.data.Chapter;
import gr.zaltelin.di.madgik.fernweh.data.POI;
import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.data.QuizAnswer;
import gr.zaltelin.di.madgik.fernweh.helper.Util;
import gr.zaltelin.di.madgik.fernweh.player.branching_point.BranchingPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the playback position in mutable fields that nothing here resets, so an instance walks one
 * story forward from its start to its end.
 */
public class StoryTellingEngine {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * The list being walked. currentNode is the index of the next node to examine in it. It stays
     * empty when story.json cannot be read, so the story has no pages.
     */
    private JSONArray currentNodeList = new JSONArray();
    /**
     * After a Page is returned this points past it; after a More or Choice it is 0 inside that
     * node's children.
     */
    private int currentNode;
    /**
     * Pushed and popped together with pointersStack, so both always have the same size; each pair
     * saves a parent list and the index to resume from, which is the node's own index, or that
     * index minus one for a More node.
     */
    private Stack<JSONArray> nodesStack = new Stack<>();
    private Stack<Integer> pointersStack = new Stack<>();
    /**
     * Set when a More node's children are entered and cleared only by a selected GoOn; while it is
     * set, Branch nodes are matched against the selected branch id.
     */
    private boolean inMore = false;
    /**
     * Set on entering a Choice node's children and cleared once one of its branches is taken, so
     * the remaining sibling branches of that Choice are skipped.
     */
    private boolean inChoice = false;
    /**
     * Ids of Branch nodes already entered, shared by every menu and keyed by id alone; only Branch
     * ids are ever added, never GoOn ids.
     */
    private HashSet<Integer> visitedBranches = new HashSet<>();
    /**
     * Base folder that localAssetPath puts in front of every media path, including story.json
     * itself.
     */
    private String mStoryPath;
    /**
     * Number of Chapter nodes reached so far; it is used only to build the default title "Chapter:
     * n".
     */
    private int chapterCount = 0;
    /**
     * Chapter most recently entered; it stays null until the walk reaches a Chapter node.
     */
    private Chapter currentChapter;

    // JSON Node names:
    private static final String TAG_NODES = "nodes";

    // NODE TYPES
    private static final String TYPE_CHAPTER = "Chapter";
    private static final String TYPE_SCENE = "Scene";
    private static final String TYPE_PRESENTATION = "Presentation";
    private static final String TYPE_PAGE = "Page";
    private static final String TYPE_MORE = "More";
    private static final String TYPE_CHOICE = "Choice";
    private static final String TYPE_BRANCH = "Branch";
    private static final String TYPE_GO_ON = "GoOn";

    private static final String TAG_DATA = "data";
    private static final String TAG_ID = "id";
    private static final String TAG_TYPE = "type";
    private static final String TAG_SRC = "src";

    private static final String TAG_TITLE = "title";
    private static final String TAG_TEMPLATE = "template";
    private static final String TAG_SHOW_TITLE = "showTitle";
    private static final String TAG_TEXT = "text";
    private static final String TAG_PROMPT = "prompt";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_AUDIO = "audio";
    private static final String TAG_VIDEO = "video";
    private static final String TAG_POINTS = "points";
    private static final String TAG_CHARACTERS = "characters";
    private static final String TAG_CHARACTER = "character";
    private static final String TAG_CONVERSATION = "quotes";
    private static final String TAG_AUTOPROCEED = "autoProceed";
    private static final String TAG_HOTSPOTS = "hotspots";
    private static final String TAG_HOTSPOT_POINTS = "points";
    private static final String TAG_HOTSPOT_POINT_X = "x";
    private static final String TAG_HOTSPOT_POINT_Y = "y";
    private static final String TAG_HOTSPOT_AUDIO = "audio";
    private static final String TAG_HOTSPOT_TITLE = "title";
    private static final String TAG_HOTSPOT_TEXT = "text";
    private static final String TAG_DOMINANT_ELEMENT = "dominantElement";
    private static final String TAG_BRANCH_USE_NAV_BUTTON = "useNavButton";
    private static final String TAG_QUESTION_QUESTION = "question";
    private static final String TAG_QUESTION_HAS_OTHER_OPTION = "other";
    private static final String TAG_QUESTION_ANSWERS = "answers";
    private static final String TAG_QUESTION_ANSWER_TEXT = "text";

    private static final String TAG_QUIZ_QUESTION = "question";
    private static final String TAG_QUIZ_ANSWERS = "answers";

    private static final String TAG_QUIZ_ANSWER_VALUE = "value";
    private static final String TAG_QUIZ_ANSWER_PROMPT = "prompt";
    private static final String TAG_QUIZ_ANSWER_IMAGE = "image";
    private static final String TAG_QUIZ_ANSWER_TEXT = "text";
    private static final String TAG_QUIZ_ANSWER_AUDIO = "audio";

    private static final String TAG_BOOK_PAGES = "pages";
    private static final String TAG_BOOK_COVER = "cover";
    private static final String TAG_BOOK_PAGE_TITLE = "title";

    private static final String TAG_QUESTION_ID = "question_id";

    private static final String TAG_NFC_ID = "nfc_id";
    private static final String TAG_NFC_PROMPT = "prompt";
    private static final String TAG_NFC_HINT = "hint";
    private static final String TAG_NFC_RESCAN_PROMPT = "rescanPrompt";

    /**
     * Reads story.json from the story folder. On a read or parse failure the error is only logged
     * and currentNodeList stays empty, so the first next call returns null.
     */
    public StoryTellingEngine(Context context, String storyPath) {
        mStoryPath = storyPath;
        try {
            JSONArray array = new JSONObject(Util.loadJSONFromFile(localAssetPath("story.json"))).getJSONArray(TAG_NODES);
            // Playback starts from the children of the first top-level node
            currentNodeList = array.getJSONObject(0).getJSONArray(TAG_NODES);
            currentNode = 0;
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse story JSON file");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Could not read story JSON file");
            e.printStackTrace();
        }
    }

    /**
     * Plain advance that passes -1 as the selected branch id.
     */
    public Page next() throws JSONException {
        return next(-1);
    }

    /**
     * Returns the next page to show, or null when the walk ends or a node is neither Page, More
     * nor Choice. selectedBranch is compared with Branch and GoOn ids only while the walk is
     * inside a More or Choice.
     */
    public Page next(int selectedBranch) throws JSONException {
        JSONObject node = nextNode(selectedBranch);
        if (node == null) {
            return null;
        }
        String type = node.getString(TAG_TYPE);
        if (type == null) {
            return null;
        }
        Page page = null;
        if (type.equals(TYPE_PAGE)) {
            page = createPageFromNode(node);
        } else if (type.equals(TYPE_MORE) || type.equals(TYPE_CHOICE)) {
            page = createMenuFromNode(node);
        }
        // createMenuFromNode can itself return the page reached by auto-proceeding, or null if
        // that inner walk ended.
        if (page == null) {
            return null;
        }
        // Pages reached before any Chapter node get a null chapter.
        page.setChapter(currentChapter);

        return page;
    }

    /**
     * Iterative depth-first search: container nodes push the current position and descend, and
     * exhausted lists pop back. It returns at the first Page, More or Choice node, and at the
     * first More or Choice it leaves the position already inside that node's children.
     */
    private JSONObject nextNode(int selectedBranch) throws JSONException {
        Log.d(TAG, "STARTING ITERATION");
        while (currentNode < currentNodeList.length() || !nodesStack.isEmpty()) {
            // The current list is exhausted, but a parent position is saved on the stacks.
            if (currentNode >= currentNodeList.length()) {
                // Get to the last recorded position and continue
                currentNodeList = nodesStack.pop();
                // Adding one resumes after the saved node. For a More the saved value is its index
                // minus one, so this lands back on the More itself and its menu is shown again.
                currentNode = pointersStack.pop() + 1;
                continue;
            }
            JSONObject node = currentNodeList.getJSONObject(currentNode);
            switch (node.getString(TAG_TYPE)) {
                case TYPE_CHAPTER:
                    Log.d(TAG, "Found CHAPTER with ID = " + node.getString(TAG_ID));
                    // Counted before the title is read, so an untitled third chapter gets
                    // "Chapter: 3".
                    chapterCount++;
                    JSONObject data = node.getJSONObject(TAG_DATA);
                    String chapterTitle = "Chapter: " + chapterCount;
                    if (data.has(TAG_TITLE)) {
                        chapterTitle = data.getString(TAG_TITLE);
                    }
                    currentChapter = new Chapter(chapterTitle);
                    JSONArray children = node.getJSONArray(TAG_NODES);
                    if (children.length() > 0) {
                        // Save pointer
                        nodesStack.push(currentNodeList);
                        pointersStack.push(currentNode);
                        currentNodeList = children;
                        currentNode = 0;
                        continue;
                    }
                    break;
                case TYPE_SCENE:
                    Log.d(TAG, "Found SCENE with ID = " + node.getString(TAG_ID));
                    children = node.getJSONArray(TAG_NODES);
                    if (children.length() > 0) {
                        // Save pointer
                        nodesStack.push(currentNodeList);
                        pointersStack.push(currentNode);
                        currentNodeList = children;
                        currentNode = 0;
                        continue;
                    }
                    break;
                case TYPE_PRESENTATION:
                    Log.d(TAG, "Found PRESENTATION with ID = " + node.getString(TAG_ID));
                    children = node.getJSONArray(TAG_NODES);
                    if (children.length() > 0) {
                        // Save pointer
                        nodesStack.push(currentNodeList);
                        pointersStack.push(currentNode);
                        currentNodeList = children;
                        currentNode = 0;
                        continue;
                    }
                    break;
                case TYPE_PAGE:
                    Log.d(TAG, "Found PAGE with ID = " + node.getString(TAG_ID));
                    // Advance before returning so the next call resumes after this page.
                    currentNode++;
                    return node;
                case TYPE_MORE:
                    Log.d(TAG, "Found MORE with ID = " + node.getString(TAG_ID));
                    children = node.getJSONArray(TAG_NODES);
                    if (children.length() > 0) {
                        // Save pointer
                        nodesStack.push(currentNodeList);
                        pointersStack.push(currentNode - 1);
                        currentNodeList = children;
                        currentNode = 0;
                        inMore = true;
                        // Returned with the walk already inside its children, so the next call
                        // with a branch id scans those children.
                        return node;
                    }
                    break;
                case TYPE_CHOICE:
                    Log.d(TAG, "Found CHOICE with ID = " + node.getString(TAG_ID));
                    children = node.getJSONArray(TAG_NODES);
                    if (children.length() > 0) {
                        // Save pointer
                        nodesStack.push(currentNodeList);
                        // A Choice stores its own index, so once its children run out the walk
                        // goes on with the node after it and the Choice is shown only once.
                        pointersStack.push(currentNode);
                        currentNodeList = children;
                        currentNode = 0;
                        inChoice = true;
                        return node;
                    }
                    break;
                case TYPE_BRANCH:
                    // A Branch found outside a More or Choice falls through to break and is
                    // skipped.
                    if (inMore) {
                        int branchId = node.getInt(TAG_ID);
                        Log.d(TAG, "Found MORE BRANCH with ID = " + branchId);
                        children = node.getJSONArray(TAG_NODES);
                        // A Branch that does not match the selected id, or one with no children,
                        // is stepped over by currentNode++ at the bottom.
                        if (branchId == selectedBranch && children.length() > 0) {
                            Log.d(TAG, "Selecting BRANCH with ID = " + branchId);
                            visitedBranches.add(branchId);

                            // Saving the More's child list here lets the walk return to the
                            // remaining siblings and then back to the More once this branch's
                            // nodes are done.
                            nodesStack.push(currentNodeList);
                            pointersStack.push(currentNode);
                            currentNodeList = children;
                            currentNode = 0;
                            continue;
                        }
                        // Else go on finding the next in the list
                    } else if (inChoice) {
                        int branchId = node.getInt(TAG_ID);
                        Log.d(TAG, "Found CHOICE BRANCH with ID = " + branchId);
                        children = node.getJSONArray(TAG_NODES);
                        if (branchId == selectedBranch && children.length() > 0) {
                            Log.d(TAG, "Selecting BRANCH with ID = " + branchId);
                            visitedBranches.add(branchId);

                            nodesStack.push(currentNodeList);
                            pointersStack.push(currentNode);
                            currentNodeList = children;
                            currentNode = 0;
                            // Cleared so the later sibling branches of this Choice are skipped
                            // once the walk returns to its child list.
                            inChoice = false;
                            continue;
                        }
                    }
                    break;
                case TYPE_GO_ON:
                    int branchId = node.getInt(TAG_ID);
                    Log.d(TAG, "Found GO_ON BRANCH with ID = " + branchId);
                    // Process only if found while in a multi-encounter
                    if (inMore && branchId == selectedBranch) {
                        Log.d(TAG, "Selecting GO_ON BRANCH with ID = " + branchId);
                        // Resume with the node after the More node
                        currentNode = pointersStack.pop() + 2;
                        currentNodeList = nodesStack.pop();
                        inMore = false;
                        continue;
                    }
                    break;
            }
            // Default step for nodes that were skipped or not entered.
            currentNode++;
        }
        Log.d(TAG, "FINISHED ITERATION");
        // Reached only when the current list and all saved parent lists are exhausted.
        return null;
    }

    /**
     * Copies a Page node's data object into a Page. Missing text fields default to empty strings,
     * and media fields default to empty strings or otherwise to paths under the story folder.
     * "data" and "template" are required, and a missing one throws JSONException out of next.
     */
    private Page createPageFromNode(JSONObject node) throws JSONException {
        Page page = new Page();
        // Id --
        if (!node.isNull(TAG_ID)) {
            page.setId(node.getInt(TAG_ID));
        } else {
            page.setId(-1);
        }

        JSONObject data = node.getJSONObject(TAG_DATA);
        // Template --
        page.setTemplate(data.getString(TAG_TEMPLATE));
        // Title --
        if (data.has(TAG_TITLE)) {
            page.setTitle(data.getString(TAG_TITLE));
        } else {
            page.setTitle("");
        }
        // Show title
        if (data.has(TAG_SHOW_TITLE)) {
            page.setShowTitle(data.getBoolean(TAG_SHOW_TITLE));
        } else {
            page.setShowTitle(true);
        }
        // Text --
        if (data.has(TAG_TEXT)) {
            page.setText(data.getString(TAG_TEXT));
        } else {
            page.setText("");
        }
        // Image --
        if (data.has(TAG_IMAGE)) {
            JSONObject image = data.getJSONObject(TAG_IMAGE);
            if (image.has(TAG_SRC)) {
                page.setImage(localAssetPath(image.getString(TAG_SRC)));
            } else {
                page.setImage("");
            }
        } else {
            page.setImage("");
        }
        // Audio --
        if (data.has(TAG_AUDIO)) {
            JSONObject audio = data.getJSONObject(TAG_AUDIO);
            if (audio.has(TAG_SRC)) {
                page.setAudio(localAssetPath(audio.getString(TAG_SRC)));
            } else {
                page.setAudio("");
            }
        } else {
            page.setAudio("");
        }
        // Video --
        if (data.has(TAG_VIDEO)) {
            JSONObject video = data.getJSONObject(TAG_VIDEO);
            if (video.has(TAG_SRC)) {
                page.setVideo(localAssetPath(video.getString(TAG_SRC)));
            } else {
                page.setVideo("");
            }
        } else {
            page.setVideo("");
        }
        // autoProceed --
        if (node.has(TAG_AUTOPROCEED)) {
            page.setAutoproceed(node.getBoolean(TAG_AUTOPROCEED));
        } else {
            page.setAutoproceed(true);
        }
        // dominant element --
        if (!data.isNull(TAG_DOMINANT_ELEMENT)) {
            page.setDominantElement(data.getString(TAG_DOMINANT_ELEMENT));
        }
        // Conversation --
        if (data.has(TAG_CONVERSATION)) {
            JSONArray conversation = data.getJSONArray(TAG_CONVERSATION);
            JSONArray characters = data.getJSONArray(TAG_CHARACTERS);
            List<ConversationSpeech> conversationSpeeches = new ArrayList<>();
            for (int i = 0; i < conversation.length(); i++) {
                JSONObject quoteObject = conversation.getJSONObject(i);
                String speechImage = "";
                String speechText = "";
                String speechAudio = "";
                // Text and audio are read only when a character is given, so a quote without one
                // still adds an all-empty speech and the list keeps one entry per quote.
                if (!quoteObject.isNull(TAG_CHARACTER)) {
                    JSONObject character = characters.getJSONObject(quoteObject.getInt(TAG_CHARACTER));
                    if (!character.isNull(TAG_IMAGE)) {
                        speechImage = localAssetPath(character.getJSONObject(TAG_IMAGE).getString(TAG_SRC));
                    }
                    if (!quoteObject.isNull(TAG_TEXT)) {
                        speechText = quoteObject.getString(TAG_TEXT);
                    }
                    if (!quoteObject.isNull(TAG_AUDIO)) {
                        speechAudio = localAssetPath(quoteObject.getJSONObject(TAG_AUDIO).getString(TAG_SRC));
                    }
                }
                conversationSpeeches.add(new ConversationSpeech(speechImage, speechText, speechAudio));
            }
            page.setConversation(conversationSpeeches);
        } else {
            // null, not an empty list, marks a page without conversation.
            page.setConversation(null);
        }
        // hotspots --
        if (!data.isNull(TAG_HOTSPOTS)) {
            page.setPoiList(poiListFromJsonArray(data.getJSONArray(TAG_HOTSPOTS)));
        }
        // quiz question --
        if (!data.isNull(TAG_QUIZ_QUESTION)) {
            page.setQuizQuestion(data.getString(TAG_QUIZ_QUESTION));
        }
        // quiz answers --
        if (!data.isNull(TAG_QUIZ_ANSWERS)) {
            JSONArray quizAnswers = data.getJSONArray(TAG_QUIZ_ANSWERS);
            List<QuizAnswer> answers = new ArrayList<>();
            for (int i = 0; i < quizAnswers.length(); i++) {
                JSONObject quizAnswerObject = quizAnswers.getJSONObject(i);
                QuizAnswer answer = new QuizAnswer();
                // Any answer field missing from the JSON is left unset on the QuizAnswer.
                if (!quizAnswerObject.isNull(TAG_QUIZ_ANSWER_VALUE)) {
                    answer.setCorrect(quizAnswerObject.getBoolean(TAG_QUIZ_ANSWER_VALUE));
                }
                if (!quizAnswerObject.isNull(TAG_QUIZ_ANSWER_PROMPT)) {
                    answer.setPrompt(quizAnswerObject.getString(TAG_QUIZ_ANSWER_PROMPT));
                }
                if (!quizAnswerObject.isNull(TAG_QUIZ_ANSWER_IMAGE)) {
                    JSONObject imageObject = quizAnswerObject.getJSONObject(TAG_QUIZ_ANSWER_IMAGE);
                    if (!imageObject.isNull(TAG_SRC)) {
                        answer.setImage(localAssetPath(imageObject.getString(TAG_SRC)));
                    }
                }
                if (!quizAnswerObject.isNull(TAG_QUIZ_ANSWER_TEXT)) {
                    answer.setText(quizAnswerObject.getString(TAG_QUIZ_ANSWER_TEXT));
                }
                if (!quizAnswerObject.isNull(TAG_QUIZ_ANSWER_AUDIO)) {
                    JSONObject audioObject = quizAnswerObject.getJSONObject(TAG_QUIZ_ANSWER_AUDIO);
                    if (!audioObject.isNull(TAG_SRC)) {
                        answer.setAudio(localAssetPath(audioObject.getString(TAG_SRC)));
                    }
                }
                answers.add(answer);
            }
            page.setQuizAnswers(answers);
        }
        // book pages --
        if (!data.isNull(TAG_BOOK_PAGES)) {
            JSONArray bookPages = data.getJSONArray(TAG_BOOK_PAGES);
            Book book = new Book();
            List<BookPage> pages = new ArrayList<>();
            for (int i = 0; i < bookPages.length(); i++) {
                JSONObject pageObject = bookPages.getJSONObject(i);
                BookPage bookPage = new BookPage();
                if (!pageObject.isNull(TAG_BOOK_PAGE_TITLE)) {
                    bookPage.setTitle(pageObject.getString(TAG_BOOK_PAGE_TITLE));
                }
                if (!pageObject.isNull(TAG_IMAGE)) {
                    JSONObject image = pageObject.getJSONObject(TAG_IMAGE);
                    if (!image.isNull(TAG_SRC)) {
                        bookPage.setImage(localAssetPath(image.getString(TAG_SRC)));
                    }
                }
                if (!pageObject.isNull(TAG_HOTSPOTS)) {
                    bookPage.setPoiList(poiListFromJsonArray(pageObject.getJSONArray(TAG_HOTSPOTS)));
                }
                pages.add(bookPage);
            }
            book.setBookPages(pages);
            // cover
            if (!data.isNull(TAG_BOOK_COVER)) {
                JSONObject cover = data.getJSONObject(TAG_BOOK_COVER);
                if (!cover.isNull(TAG_IMAGE)) {
                    JSONObject image = cover.getJSONObject(TAG_IMAGE);
                    if (!image.isNull(TAG_SRC)) {
                        book.setCoverImage(localAssetPath(image.getString(TAG_SRC)));
                    }
                }
                if (!cover.isNull(TAG_TITLE)) {
                    book.setCoverTitle(cover.getString(TAG_TITLE));
                }
            }
            page.setBook(book);
        }
        // nfc id --
        if (!data.isNull(TAG_NFC_ID)) {
            page.setNfcId(data.getString(TAG_NFC_ID));
        }
        // nfc prompt --
        if (!data.isNull(TAG_NFC_PROMPT)) {
            page.setPrompt(data.getString(TAG_NFC_PROMPT));
        }
        // nfc hint --
        if (!data.isNull(TAG_NFC_HINT)) {
            page.setNfcHint(data.getString(TAG_NFC_HINT));
        }
        // nfc rescanPrompt --
        if (!data.isNull(TAG_NFC_RESCAN_PROMPT)) {
            page.setRescanPrompt(data.getString(TAG_NFC_RESCAN_PROMPT));
        }
        // Question Id --
        if (!data.isNull(TAG_QUESTION_ID)) {
            page.setQuestionId(data.getString(TAG_QUESTION_ID));
        }
        // Question --
        if (!data.isNull(TAG_QUESTION_QUESTION)) {
            page.setQuestion(data.getString(TAG_QUESTION_QUESTION));
        }
        // Answers --
        if (!data.isNull(TAG_QUESTION_ANSWERS)) {
            JSONArray answersJson = data.getJSONArray(TAG_QUESTION_ANSWERS);
            List<String> answers = new ArrayList<>();
            String answer;
            JSONObject answerObject;
            for (int i = 0; i < answersJson.length(); i++) {
                answerObject = answersJson.getJSONObject(i);
                answer = null;
                // An answer without text adds null instead of being dropped, so list positions
                // match the JSON array positions.
                if (!answerObject.isNull(TAG_QUESTION_ANSWER_TEXT)) {
                    answer = answerObject.getString(TAG_QUESTION_ANSWER_TEXT);
                } else {
                    Log.w(TAG, "No text found on an answer");
                }
                answers.add(answer);
            }
            page.setAnswers(answers);
        }
        // has other option --
        if (!data.isNull(TAG_QUESTION_HAS_OTHER_OPTION)) {
            page.setHasOtherOption(data.getBoolean(TAG_QUESTION_HAS_OTHER_OPTION));
        } else {
            page.setHasOtherOption(false);
        }

        return page;
    }

    /**
     * Builds a branch menu from a More or Choice node and its children, marking the branches
     * already visited. For a More with at most one unvisited child it returns the next page
     * instead, by selecting that child.
     */
    private Page createMenuFromNode(JSONObject node) throws JSONException {
        BranchingPoint branchingPoint = new BranchingPoint();
        // Ends as the id of the last unvisited child, or -1 when every child is visited or there
        // are none.
        int uniqueBranchId = -1;
        int id = node.getInt(TAG_ID);
        String type = node.getString(TAG_TYPE);

        int foundBranches = 0;
        // Autoproceed unless told otherwise
        boolean autoproceed = true;
        // next calls this only for More and Choice nodes; any other type gets an empty menu with
        // auto-proceed off.
        if (type.equals(TYPE_MORE) || type.equals(TYPE_CHOICE)) {
            JSONObject data = node.getJSONObject(TAG_DATA);
            // Title
            if (data.has(TAG_TITLE)) {
                branchingPoint.setTitle(data.getString(TAG_TITLE));
            } else {
                Log.w(TAG, "No title given in Branching Point with ID = " + id);
                branchingPoint.setTitle("Branching Point");
            }
            // ShowTitle
            if (data.has(TAG_SHOW_TITLE)) {
                branchingPoint.setShowTitle(data.getBoolean(TAG_SHOW_TITLE));
            } else {
                Log.w(TAG, "No showTitle given in Branching Point with ID = " + id);
                branchingPoint.setShowTitle(true);
            }
            // Template
            if (data.has(TAG_TEMPLATE)) {
                branchingPoint.setTemplate(data.getString(TAG_TEMPLATE));
            } else {
                Log.w(TAG, "No template given in Branching Point with ID = " + id);
                branchingPoint.setTemplate("list");
            }
            // Image
            if (data.has(TAG_IMAGE)) {
                JSONObject image = data.getJSONObject(TAG_IMAGE);
                if (image.has(TAG_SRC)) {
                    branchingPoint.setImage(localAssetPath(image.getString(TAG_SRC)));
                } else {
                    branchingPoint.setImage("");
                }
            } else {
                branchingPoint.setImage("");
            }
            // Audio
            if (!data.isNull(TAG_AUDIO)) {
                JSONObject audio = data.getJSONObject(TAG_AUDIO);
                if (!audio.isNull(TAG_SRC)) {
                    branchingPoint.setAudio(localAssetPath(audio.getString(TAG_SRC)));
                }
            }
            // Prompt
            if (data.has(TAG_PROMPT)) {
                branchingPoint.setPrompt(data.getString(TAG_PROMPT));
            } else {
                Log.w(TAG, "No prompt given in Branching Point with ID = " + id);
                branchingPoint.setPrompt("");
            }
            if (node.has(TAG_NODES)) {
                JSONArray branches = node.getJSONArray(TAG_NODES);
                if (branches.length() > 0) {
                    for (int i = 0; i < branches.length(); i++) {
                        JSONObject branchNode = branches.getJSONObject(i);
                        // Every child, GoOn nodes included, needs a "data" object and an integer
                        // "id", or JSONException is thrown.
                        data = branchNode.getJSONObject(TAG_DATA);
                        int branchId = branchNode.getInt(TAG_ID);
                        String branchType = null;
                        if (!branchNode.isNull(TAG_TYPE)) {
                            branchType = branchNode.getString(TAG_TYPE);
                        }
                        String branchTitle = null;
                        // The title reaches the menu only when "showTitle" is present and true;
                        // otherwise the branch has a null title.
                        if (data.has(TAG_TITLE) && data.has(TAG_SHOW_TITLE) && data.getBoolean(TAG_SHOW_TITLE)) {
                            branchTitle = data.getString(TAG_TITLE);
                        } else {
                            Log.w(TAG, "No title available for the BRANCH with ID = " + branchNode.getString(TAG_ID) + " or it has been defined to not been shown to the user.");
                        }
                        String branchImage = null;
                        if (data.has(TAG_IMAGE)) {
                            // An image entry must carry "src", or this throws.
                            branchImage = localAssetPath(data.getJSONObject(TAG_IMAGE).getString(TAG_SRC));
                        } else {
                            Log.w(TAG, "No image available for the BRANCH with ID = " + branchNode.getString(TAG_ID));
                        }
                        POI poi = null;
                        // Points become the branch's clickable area, keyed by the branch id; here
                        // x and y are required on each point.
                        if (data.has(TAG_POINTS)) {
                            JSONArray points = data.getJSONArray(TAG_POINTS);
                            poi = new POI(branchId);
                            for (int j = 0; j < points.length(); j++) {
                                JSONObject point = points.getJSONObject(j);
                                int x = point.getInt(TAG_HOTSPOT_POINT_X);
                                int y = point.getInt(TAG_HOTSPOT_POINT_Y);
                                poi.addAreaPoint(x, y);
                            }
                        }
                        boolean useNavButton = false;
                        if (!data.isNull(TAG_BRANCH_USE_NAV_BUTTON)) {
                            useNavButton = data.getBoolean(TAG_BRANCH_USE_NAV_BUTTON);
                        }
                        // GoOn children are never added to visitedBranches, so they always count
                        // as unvisited here.
                        boolean visited = visitedBranches.contains(branchId);
                        if (!visited) {
                            foundBranches++;
                            // Remember the last branch not yet visited
                            uniqueBranchId = branchId;
                        }
                        branchingPoint.addBranch(branchId, branchType, branchTitle, branchImage, poi, useNavButton, visited);
                    }
                } else {
                    Log.e(TAG, "No branches found in Branching Point with ID = " + id);
                    uniqueBranchId = -1;
                }
            } else {
                Log.e(TAG, "No nodes found in Branching Point with ID = " + id);
                uniqueBranchId = -1;
            }
        } else {
            Log.e(TAG, "Cannot create branchingPoint from node of type '" + type + "'. It should be either '" + TYPE_CHOICE + "' or '" + TYPE_MORE + "'.");
            uniqueBranchId = -1;
        }

        // Read autoproceed regardless of the node type
        if (!node.isNull(TAG_AUTOPROCEED)) {
            autoproceed = node.getBoolean(TAG_AUTOPROCEED);
        }

        // Should move to the next Page if this has autoproceed and has at most one unvisited branch
        if (type.equals(TYPE_MORE) && foundBranches < 2 && autoproceed) {
            // The walk is already inside the More's children, so this scans them for the selected
            // id.
            return next(uniqueBranchId);
        }
        Page page = new Page(branchingPoint);
        page.setId(id);
        return page;

    }

    /**
     * Turns hotspot entries into POIs whose id is their position in the array, with optional
     * title, text, audio and area points.
     */
    private List<POI> poiListFromJsonArray(JSONArray hotspots) throws JSONException {
        List<POI> pois = new ArrayList<>();
        for (int i = 0; i < hotspots.length(); i++) {
            JSONObject hotspot = hotspots.getJSONObject(i);
            POI poi = new POI(i);
            // Title
            if (!hotspot.isNull(TAG_TITLE)) {
                poi.setTitle(hotspot.getString(TAG_TITLE));
            }
            // Text
            if (!hotspot.isNull(TAG_TEXT)) {
                poi.setText(hotspot.getString(TAG_TEXT));
            }
            // Audio
            if (!hotspot.isNull(TAG_AUDIO)) {
                JSONObject audio = hotspot.getJSONObject(TAG_AUDIO);
                if (!audio.isNull(TAG_SRC)) {
                    poi.setAudio(localAssetPath(audio.getString(TAG_SRC)));
                }
            }
            // Points
            if (!hotspot.isNull(TAG_HOTSPOT_POINTS)) {
                JSONArray points = hotspot.getJSONArray(TAG_HOTSPOT_POINTS);
                JSONObject point;
                for (int j = 0; j < points.length(); j++) {
                    point = points.getJSONObject(j);
                    // A point missing x or y is dropped, not rejected, so a hotspot can end up
                    // with fewer points or none.
                    if (!point.isNull(TAG_HOTSPOT_POINT_X) && !point.isNull(TAG_HOTSPOT_POINT_Y)) {
                        poi.addAreaPoint(point.getInt(TAG_HOTSPOT_POINT_X), point.getInt(TAG_HOTSPOT_POINT_Y));
                    }
                }
            }
            pois.add(poi);
        }
        return pois;
    }

    /**
     * Maps a media path from the JSON to a file in the story folder. A path containing "http"
     * keeps only its last segment, so one ending in "/a.png" becomes mStoryPath + "/a.png". A path
     * like "img/a.png" is appended whole, giving mStoryPath + "/img/a.png".
     */
    private String localAssetPath(String path) {
        if (path.contains("http")) {
            return mStoryPath + "/" + path.substring(path.lastIndexOf("/") + 1);
        } else {
            return mStoryPath + "/" + path;
        }
    }
}
