/*
 * Drives one running MIDlet from the main menu through the results, records, statistics and
 * achievements screens, and checks what each screen shows by reading its live menu objects' fields
 * through Emu.get. The tests share state in name order: a_ leaves a 4321 arcade score in the
 * records, b_ ranks more entries around it, c_ expects b_'s 9000 as the best score, and d_ and e_
 * start on the main menu where the test before them ended. Each screen is left with command 5, and
 * the test then checks that the main menu's selection is back on the entry that opened it.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The records screen (31) with the score the results screen (36) entered, the records module
 * LevelSelect kept in "scores", the statistics screen (21) and the achievements screen (32), from
 * the main menu. The methods run in name order on one launch, each from where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

    /**
     * Waits up to 10 s and reports the state actually reached on failure; the three extra frames
     * let the new screen be built and painted before its fields are read.
     */
    static void waitFor(int state) {
        assertTrue("state " + state + ", not " + Emu.state(), Emu.waitState(state, 10000));
        Emu.frames(3);
    }

    /** The page the records screen shows now: its title, then its item texts. */
    static String page() {
        // Reads the records screen's current page by reflection and joins its title and each text
        // with '|', so one string comparison checks the whole page.
        Object p = Emu.get(WallGameScreen.drawable, "current");
        String[] texts = (String[]) Emu.get(p, "texts");
        StringBuffer b = new StringBuffer().append(Emu.get(p, "title"));
        for (int i = 0; i < texts.length; i++) {
            b.append('|').append(texts[i]);
        }
        return b.toString();
    }

    /**
     * Panel 1 gives panels[1]'s title, the numbered name; any other value gives the first text of
     * panels[2], the description with any progress.
     */
    static String achievement(int panel) {
        MenuScreen[] panels = (MenuScreen[]) Emu.get(Achievements.class, "panels");
        if (panel == 1) {
            return (String) Emu.get(panels[1], "title");
        }
        return ((String[]) Emu.get(panels[2], "texts"))[0];
    }

    @Test
    public void a_theResultsScreenEntersTheScoreAndTheRecordsShowIt() {
        Emu.start();
        Emu.toMainMenu();
        // arcade, no help messages, the briefing, play
        Emu.select(2);
        waitFor(2);
        Emu.select(1);
        waitFor(11);
        Emu.select(1);
        waitFor(36);
        // FIRE is sent only after thirty frames on the briefing, and play (state 30) must then
        // follow.
        Emu.frames(30);
        Emu.key('5');
        waitFor(30);
        Emu.onUi(new Runnable() {
            public void run() {
                // Set on the event thread between frames; gameOverFlag ends the game, and the
                // results screen enters 4321 into table 1 and bestScoreValue 4 into table 0.
                GameLogic.scoreValue = 4321;
                GameLogic.bestScoreValue = 4;
                // counters kept in the save across games
                GameLogic.countSpecial = 12;
                GameLogic.gameOverFlag = true;
            }
        });
        waitFor(36);
        assertEquals(4321, WallGameScreen.drawable.getScores(1, 1)[0]);
        assertEquals("this game's special bricks", 4, WallGameScreen.drawable.getScores(0, 1)[0]);
        // Quit: back to the main menu, then the records
        Emu.command(13);
        waitFor(0);
        Emu.select(3);
        waitFor(31);
        // The records screen opens on its list page: title string 480, then items 481 to 484.
        assertEquals(Display2.getString(480) + "|" + Display2.getString(481) + "|" + Display2.getString(482)
                + "|" + Display2.getString(483) + "|" + Display2.getString(484), page());
        // the list page is the records module's own: down to the arcade table, fire
        Emu.key('8');
        Emu.key('5');
        Emu.frames(3);
        // The item text separates entries with a backslash and an n, not a line break; the second
        // entry shows 0 because the arcade table holds only the one score.
        assertTrue(page(), page().startsWith(Display2.getString(482) + "|1. " + GameLogic.formatNumber(4321) + "\\n2. 0"));
        // Each command 5 backs out one level: from the table to the list page, then from the list
        // to the main menu.
        Emu.command(5);
        Emu.frames(3);
        assertTrue(page().startsWith(Display2.getString(480)));
        Emu.command(5);
        waitFor(0);
        assertEquals(3, Emu.menu().getSelection());
    }

    @Test
    public void b_entriesAreRankedBestFirstAndKeptInTheRecordStore() {
        Emu.onUi(new Runnable() {
            public void run() {
                Drawable records = WallGameScreen.drawable;
                // addResult returns the rank where the entry went in, or -1. Here 9000 takes rank
                // 0, a_'s 4321 moves to 1 and 4000 takes 2; two 100s fill ranks 3 and 4, so the
                // table holds five entries.
                assertEquals(0, records.addResult(1, new int[] {9000}, null));
                assertEquals(2, records.addResult(1, new int[] {4000}, null));
                for (int i = 0; i < 2; i++) {
                    records.addResult(1, new int[] {100}, null);
                }
                assertEquals("not better than the last", -1, records.addResult(1, new int[] {100}, null));
                // 200 beats the last 100 and goes in at rank 3, and the 100 that was last drops
                // out.
                assertEquals("a better one pushes the last out", 3, records.addResult(1, new int[] {200}, null));
                int[] expected = {9000, 4321, 4000, 200, 100};
                assertArrayEquals(expected, records.getScores(1, 1));
                // A new LevelSelect reads the same table back from the record store.
                assertArrayEquals("read back from \"scores\"", expected, new LevelSelect().getScores(1, 1));
            }
        });
    }

    @Test
    public void c_theStatisticsScreenShowsTheBestScoreAndTheCounters() {
        Emu.onUi(new Runnable() {
            public void run() {
                GameLogic.countDrops = 17;
            }
        });
        // Entry 9 opens the statistics screen; row 0 formats string 383 with b_'s 9000, and row 12
        // formats string 389 with countDrops.
        Emu.select(9);
        waitFor(21);
        String[] rows = (String[]) Emu.get(Emu.menu(), "texts");
        assertEquals(Display2.format(Display2.getString(383), new String[] {GameLogic.formatNumber(9000)}), rows[0]);
        assertEquals(Display2.format(Display2.getString(389), new String[] {"17"}), rows[12]);
        Emu.command(5);
        waitFor(0);
        assertEquals(9, Emu.menu().getSelection());
    }

    @Test
    public void d_theAchievementsScreenBrowsesAndGoesBack() {
        Emu.select(4);
        waitFor(32);
        // RIGHT ('6') moves to the next achievement; the second one's description carries no
        // progress suffix.
        assertEquals("1. " + Display2.getString(240), achievement(1));
        Emu.key('6');
        Emu.frames(3);
        assertEquals("2. " + Display2.getString(242), achievement(1));
        assertEquals(Display2.format(Display2.getString(243), new String[] {"10"}), achievement(2));
        Emu.command(5);
        waitFor(0);
        assertEquals(4, Emu.menu().getSelection());
    }

    @Test
    public void e_browsingWrapsAndOnlyLockedCountsShowTheirProgress() {
        Emu.onUi(new Runnable() {
            public void run() {
                // While achievement 32 is locked, this counter shows as its "(7/100)" progress.
                GameLogic.countPerfect = 7;
            }
        });
        // action 35 opens the screen on the first achievement; left wraps to the last ones
        Emu.select(4);
        waitFor(32);
        // LEFT from the first achievement wraps to 33, then moves to 32.
        Emu.key('4');
        assertEquals("33. " + Display2.getString(304), achievement(1));
        Emu.key('4');
        assertEquals("32. " + Display2.getString(302), achievement(1));
        assertTrue(achievement(2), achievement(2).endsWith(" (7/100)"));
        // Index 31 is achievement 32. Moving away and back rebuilds its panel, whose description
        // then has no progress suffix.
        Achievements.achieved[31] = 1;
        Emu.key('6');
        Emu.key('4');
        assertEquals(Display2.format(Display2.getString(303), new String[] {"100"}), achievement(2));
        // From 32, two RIGHTs go to 33 and then wrap to 1.
        Emu.key('6');
        Emu.key('6');
        assertEquals("1. " + Display2.getString(240), achievement(1));
        Emu.command(5);
        waitFor(0);
    }
}
