/*
 * Holds one page of a story as a Parcelable value object. It carries common fields such as title,
 * template and media references, plus groups of fields that only some templates fill in:
 * conversation, point-of-interest, quiz, book and question data. A page is filled through a
 * constructor and setters, or rebuilt from a Parcel. writeToParcel and the Parcel constructor must
 * write and read the same fields in the same order. A page may instead wrap a BranchingPoint,
 * which hasBranchingPoint reports to callers.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.os.Parcel;
import android.os.Parcelable;

import gr.zaltelin.di.madgik.fernweh.player.ConversationSpeech;
import gr.zaltelin.di.madgik.fernweh.player.branching_point.BranchingPoint;

import java.util.List;

public class Page implements Parcelable {

    //Valid templates
    public static final String TEMPLATE_SIMPLE = "simple";
    public static final String TEMPLATE_VIDEO = "video";
    public static final String TEMPLATE_QUIZ = "quiz";
    /**
     * The exhibit browser template is stored as the string "map", so code reading template must
     * compare against this constant, not a string derived from its name.
     */
    public static final String TEMPLATE_EXHIBIT_BROWSER = "map";
    public static final String TEMPLATE_BOOK = "book";
    public static final String TEMPLATE_NFC = "nfcReader";
    public static final String TEMPLATE_CONVERSATION = "conversation";
    public static final String TEMPLATE_QUESTION = "question";


    /**
     * Values meant for dominantElement. The setter stores whatever string it is given without
     * checking it against these.
     */
    public static final String DOMINANT_ELEMENT_IMAGE = "image";
    public static final String DOMINANT_ELEMENT_TEXT = "text";
    public static final String DOMINANT_ELEMENT_BOTH = "both";

    /**
     * No constructor sets id from arguments; it stays 0 until setId or the Parcel constructor
     * assigns it.
     */
    private int id;
    private String title;
    private String template;
    private String image;
    private String text;
    private String audio;
    private String video;
    private String nfcId;
    private String prompt;
    private String nfcHint;
    private String rescanPrompt;
    private String questionId;
    private String question;
    private List<String> answers;
    private boolean hasOtherOption;

    private boolean showTitle, autoproceed;

    private String dominantElement;
    private BranchingPoint branchingPoint;

    // Conversation specific fields
    private List<ConversationSpeech> conversation;

    // Exhibit Browser specific fields
    private List<POI> poiList;

    // Quiz specific fields
    private String quizQuestion;
    private List<QuizAnswer> quizAnswers;

    // Book specific fields
    private Book book;

    private Chapter chapter;

    public Page() {

    }

    /**
     * Fills the common fields and the conversation list. The id, the branching point and the
     * fields of other templates keep their defaults.
     */
    public Page(String title, String template, String image, String text, String audio, String video, boolean showTitle,
                boolean autoproceed, List<ConversationSpeech> conversation) {
        this.title = title;
        this.template = template;
        this.image = image;
        this.text = text;
        this.audio = audio;
        this.video = video;
        this.showTitle = showTitle;
        this.autoproceed = autoproceed;

        //template-specific info
        this.conversation = conversation;
    }

    /**
     * Builds a page that only wraps a branching point. Title and showTitle are copied from it,
     * while template and every content field stay null, so callers tell such pages apart with
     * hasBranchingPoint.
     */
    public Page(BranchingPoint bp) {
        this.title = bp.getTitle();
        this.showTitle = bp.isShowTitle();
        this.branchingPoint = bp;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setAutoproceed(boolean autoproceed) {
        this.autoproceed = autoproceed;
    }

    public void setDominantElement(String dominantElement) {
        this.dominantElement = dominantElement;
    }

    public void setConversation(List<ConversationSpeech> conversation){
        this.conversation = conversation;
    }

    public void setPoiList(List<POI> poiList) {
        this.poiList = poiList;
    }

    public void setQuizQuestion(String quizQuestion) {
        this.quizQuestion = quizQuestion;
    }

    public void setQuizAnswers(List<QuizAnswer> quizAnswers) {
        this.quizAnswers = quizAnswers;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTemplate() {
        return template;
    }

    public String getImage() {
        // An empty image string is reported as null, so callers need only a null check to know the
        // page has no image.
        if("".equals(image)) return null;
        return image;
    }

    public String getText() {
        // Same empty-to-null rule as getImage; the other string getters return their field
        // unchanged.
        if("".equals(text)) return null;
        return text;
    }

    public String getAudio() {
        return audio;
    }

    public String getVideo() {
        return video;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public boolean isAutoproceed() {
        return autoproceed;
    }

    public String getDominantElement() {
        return dominantElement;
    }

    public BranchingPoint getBranchingPoint() {
        return branchingPoint;
    }

    public boolean hasBranchingPoint(){
        // No setter assigns branchingPoint. It is non-null only for pages built from a
        // BranchingPoint or unparcelled with one.
        return branchingPoint != null;
    }

    public List<ConversationSpeech> getConversation() {
        return conversation;
    }

    public List<POI> getPoiList() {
        return poiList;
    }

    public String getQuizQuestion() {
        return quizQuestion;
    }

    public List<QuizAnswer> getQuizAnswers() {
        return quizAnswers;
    }

    public Book getBook() {
        return book;
    }

    public void setNfcId(String nfcId) {
        this.nfcId = nfcId;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setNfcHint(String nfcHint) {
        this.nfcHint = nfcHint;
    }

    public void setRescanPrompt(String rescanPrompt) {
        this.rescanPrompt = rescanPrompt;
    }

    public String getNfcId() {
        return nfcId;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getNfcHint() {
        return nfcHint;
    }

    public String getRescanPrompt() {
        return rescanPrompt;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public boolean hasOtherOption() {
        return hasOtherOption;
    }

    public void setHasOtherOption(boolean hasOtherOption) {
        this.hasOtherOption = hasOtherOption;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    /*
     * PARCEL PART
     */

    public Page(Parcel in) {
        // The array length must equal the 13 strings written by writeToParcel, or readStringArray
        // fails. Each index below must match that field's position in the written array.
        String[] data = new String[13];

        in.readStringArray(data);

        title = data[0];
        template = data[1];
        image = data[2];
        text = data[3];
        audio = data[4];
        video = data[5];
        nfcId = data[6];
        prompt = data[7];
        nfcHint = data[8];
        rescanPrompt = data[9];
        questionId = data[10];
        question = data[11];
        dominantElement = data[12];
        // Scalars follow the string array in the order written: id, then three flags each stored
        // as one byte, where any nonzero value reads back as true.
        id = in.readInt();

        showTitle = in.readByte() != 0;
        autoproceed = in.readByte() != 0;
        hasOtherOption = in.readByte() != 0;

        // the lists are still null here, so they are created from the parcel
        conversation = in.createTypedArrayList(ConversationSpeech.CREATOR);
        poiList = in.createTypedArrayList(POI.CREATOR);
        quizAnswers = in.createTypedArrayList(QuizAnswer.CREATOR);
        answers = in.createStringArrayList();
        // Nested objects are read with their own class loaders, and a null written by
        // writeParcelable comes back as null.
        book = in.readParcelable(Book.class.getClassLoader());
        branchingPoint = in.readParcelable(BranchingPoint.class.getClassLoader());
        chapter = in.readParcelable(Chapter.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This array's order defines the Parcel layout read by Page(Parcel). A new string field
        // must go at the same index in both places, and the array size there must grow to match;
        // null elements are allowed.
        dest.writeStringArray(new String[]{
                title,
                template,
                image,
                text,
                audio,
                video,
                nfcId,
                prompt,
                nfcHint,
                rescanPrompt,
                questionId,
                question,
                dominantElement,
        });
        dest.writeInt(id);

        dest.writeByte((byte) (showTitle ? 1 : 0));
        dest.writeByte((byte) (autoproceed ? 1 : 0));
        dest.writeByte((byte) (hasOtherOption ? 1 : 0));

        // A null list is written as a marker that createTypedArrayList turns back into null, so
        // unset template fields stay null after the round trip.
        dest.writeTypedList(conversation);
        dest.writeTypedList(poiList);
        dest.writeTypedList(quizAnswers);
        dest.writeStringList(answers);

        dest.writeParcelable(book,0);
        dest.writeParcelable(branchingPoint,0);
        dest.writeParcelable(chapter,0);
    }

    // Creator
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Lets the framework rebuild a Page, or an array of pages, from a Parcel through the
        // Parcel constructor.
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
