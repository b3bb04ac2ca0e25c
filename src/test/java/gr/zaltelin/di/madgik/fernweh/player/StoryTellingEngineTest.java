/*
 * Tests StoryTellingEngine on small stories that the StoryFolder helpers write to a folder. Each
 * test steps through the story with next() to get the following page and next(id) to take a
 * branch. The tests check page titles, menu contents, chapters and a page's round trip through a
 * Parcel. Each test builds a fresh engine, so no state carries between tests. more() and menu()
 * keep the assertions short: more() builds a More node whose menu lists its branches and then its
 * GoOn, and menu() reads that menu back as a compact string.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.player.branching_point.Branch;

import static gr.zaltelin.di.madgik.fernweh.player.StoryFolder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoryTellingEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call writes the given top-level nodes as a new story and opens the engine on that
     * story's local folder.
     */
    private StoryTellingEngine engine(String... nodes) throws Exception {
        return new StoryTellingEngine(app, write(app, story(nodes)).getLocalFolder());
    }

    /** The menu's branch ids, each marked * when visited. */
    private static String menu(Page page) {
        // Ids are joined by spaces, with a star on visited ones. trim drops the final space, so a
        // menu where 11 was visited reads "11* 12 100".
        StringBuilder ids = new StringBuilder();
        for (Branch branch : page.getBranchingPoint().getBranches()) {
            ids.append(branch.getId()).append(branch.isVisited() ? "* " : " ");
        }
        return ids.toString().trim();
    }

    /** A More whose branches each lead to a page "Page id", then a GoOn with id * 100. */
    private static String more(int id, String data, int... branchIds) {
        // The array has one slot more than the branch ids, for the GoOn placed last. For more(1,
        // "", 11, 12) this gives branch 11 leading to page 110 titled "Page 11", branch 12 leading
        // to page 120 titled "Page 12", and GoOn 100.
        String[] branches = new String[branchIds.length + 1];
        for (int i = 0; i < branchIds.length; i++) {
            branches[i] = node(branchIds[i], "Branch", "", page(branchIds[i] * 10, "simple", "Page " + branchIds[i], ""));
        }
        branches[branchIds.length] = node(id * 100, "GoOn", "");
        return node(id, "More", data, branches);
    }

    @Test
    public void moreMenuComesBackAfterABranchAndGoOnGoesPastIt() throws Exception {
        StoryTellingEngine engine = engine(more(1, "'title':'Menu'", 11, 12), page(2, "simple", "After", ""));
        // The first next() reaches the More node and returns its menu as a page.
        Page menu = engine.next();
        assertEquals("Menu", menu.getTitle());
        assertEquals("11 12 100", menu(menu));
        assertEquals("Page 11", engine.next(11).getTitle());
        // After the branch page, a plain next() comes back to the same menu, which now marks 11 as
        // visited.
        assertEquals("11* 12 100", menu(engine.next()));
        // Taking the GoOn id leaves the menu and moves on to the following top-level page. After
        // that page the story is used up and next() yields null.
        assertEquals("After", engine.next(100).getTitle());
        assertNull(engine.next());
    }

    @Test
    public void choiceDoesNotComeBack() throws Exception {
        StoryTellingEngine engine = engine(node(1, "Choice", "",
                node(11, "Branch", "", page(110, "simple", "Left", "")),
                node(12, "Branch", "", page(120, "simple", "Right", ""))), page(2, "simple", "After", ""));
        assertEquals("11 12", menu(engine.next()));
        assertEquals("Right", engine.next(12).getTitle());
        // Unlike a More, a Choice does not return to its menu after the chosen branch; the story
        // continues with the next top-level page.
        assertEquals("After", engine.next().getTitle());
        assertNull(engine.next());
    }

    @Test
    public void moreWithOneUnvisitedBranchProceedsByItselfUnlessAutoProceedIsOff() throws Exception {
        StoryTellingEngine engine = engine(more(1, "", 11),
                more(2, "", 21).replaceFirst("\\{", "{\"autoProceed\":false,"),
                page(3, "simple", "After", ""));
        assertEquals("11 100", menu(engine.next()));
        assertEquals("Page 11", engine.next(11).getTitle());
        // only the first menu's GoOn is left: it goes on to the second menu by itself
        assertEquals("21 200", menu(engine.next()));
        assertEquals("Page 21", engine.next(21).getTitle());
        // With autoProceed off, the second menu comes back even though only its GoOn is left
        // unvisited.
        assertEquals("21* 200", menu(engine.next()));
        assertEquals("After", engine.next(200).getTitle());
    }

    @Test
    public void pagesCarryTheirChapterTitledOrCounted() throws Exception {
        StoryTellingEngine engine = engine(page(1, "simple", "Prologue", ""),
                node(2, "Chapter", "", page(20, "simple", "A", "")),
                node(3, "Chapter", "'title':'Named'", page(30, "simple", "B", "")),
                node(4, "Chapter", "", page(40, "simple", "C", "")));
        // The prologue page sits outside any chapter, so it has no chapter.
        assertNull(engine.next().getChapter());
        // Untitled chapters are named by their position among the chapters. Node 2 is the first
        // and node 4 the third, because the named chapter still counts.
        assertEquals("Chapter: 1", engine.next().getChapter().getTitle());
        assertEquals("Named", engine.next().getChapter().getTitle());
        assertEquals("Chapter: 3", engine.next().getChapter().getTitle());
        assertNull(engine.next());
    }

    @Test
    public void questionPageKeepsItsIdAndOtherOptionThroughAParcel() throws Exception {
        // The question page's data gives the question, one answer and the other option switched
        // on.
        Page page = engine(page(7, "question", "Q", "'question':'Which?','answers':[{'text':'A'}],'other':true")).next();
        Parcel parcel = Parcel.obtain();
        page.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end. Rewinding to 0 lets createFromParcel
        // read from the start.
        parcel.setDataPosition(0);
        Page copy = (Page) Page.CREATOR.createFromParcel(parcel);
        assertEquals(7, copy.getId());
        assertTrue(copy.hasOtherOption());
        assertEquals("Which?", copy.getQuestion());
    }
}
