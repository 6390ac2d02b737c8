import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The records module: one high-score table per result kind (0 multi hits, 1 arcade score, 2 story
 * score, 3 mode-3 seconds), best first, kept in the record store "scores". It shows a list page of
 * the tables and a detail page of one table.
 */
public class LevelSelect
    implements Drawable
{
    // state[0] tables, state[1] entries per table, state[2] chosen table, state[3] page:
    // 0 list, 1 detail, -7 leave.
    private static int[] state = new int[] {
        4, 5, 0, 0
    };
    private static final int COLUMNS = 1;
    private int[][][] scores;
    private ScreenListener[] menus;
    private ScreenListener current;
    // Page reached by the back command from each page.
    private int[] nextStep = new int[] {
        -7, 0
    };

    public LevelSelect()
    {
        scores = new int[state[0]][COLUMNS][state[1]];
        byte[] data = Display2.loadRecord("scores");
        if(data == null)
            return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            for(int i = 0; i < state[0]; i++)
                for(int j = 0; j < COLUMNS; j++)
                    for(int k = 0; k < state[1]; k++)
                        scores[i][j][k] = in.readInt();
            in.close();
        }
        catch(IOException ioexception) { }
    }

    private void save()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for(int i = 0; i < state[0]; i++)
                for(int j = 0; j < COLUMNS; j++)
                    for(int k = 0; k < state[1]; k++)
                        out.writeInt(scores[i][j][k]);
            out.close();
        }
        catch(IOException ioexception) { }
        Display2.saveRecord("scores", bytes.toByteArray(), 1);
    }

    /**
     * Enters the values (one per column) into the table, ranked by the first. Returns the rank, or
     * -1 when the result does not beat the last entry.
     */
    public int addResult(int table, int[] values, String name)
    {
        int[] first = scores[table][0];
        int rank = 0;
        while(rank < first.length && first[rank] >= values[0])
            rank++;
        if(rank == first.length)
            return -1;
        for(int j = 0; j < COLUMNS; j++)
        {
            int[] column = scores[table][j];
            System.arraycopy(column, rank, column, rank + 1, column.length - rank - 1);
            column[rank] = values[j];
        }
        save();
        return rank;
    }

    /**
     * Column (1-based) of the table, best first.
     */
    public int[] getScores(int table, int column)
    {
        return scores[table][column - 1];
    }

    private String describe(int table, int column)
    {
        StringBuffer text = new StringBuffer();
        int[] entries = getScores(table, column);
        for(int k = 0; k < entries.length; k++)
        {
            if(k > 0)
                text.append("\\n");
            text.append(k + 1).append(". ").append(GameLogic.formatNumber(entries[k]));
        }
        return text.toString();
    }

    /**
     * Picks the first page: the list, or the detail page when there is only one table. The
     * condition itself is always false.
     */
    public boolean pickFirstPage(int id)
    {
        if(state[0] != 1)
            state[3] = 0;
        else
            state[3] = 1;
        return false;
    }

    public void buildPages()
    {
        int width = Display2.getWidth();
        int height = Display2.getHeight();
        menus = new ScreenListener[2];
        menus[0] = GameMidlet.getInstance().createScreen();
        menus[0].drawSprite(1, state[0], 1);
        menus[0].addText(Display2.getString(480), null, 1);
        for(int i = 0; i < state[0]; i++)
            menus[0].setItem(i, 0, Display2.getString(481 + i), null, i);
        menus[0].moveTo(5, 1);
        menus[0].setAnchor(width, height);
        menus[1] = GameMidlet.getInstance().createScreen();
        menus[1].drawSprite(1, 1, 1);
        menus[1].moveTo(5, 1);
        current = null;
    }

    /**
     * Returns 1 when the pages are left, else 0. A page is swapped in on its own frame and reads
     * input from the next.
     */
    public int update(int delta)
    {
        GameMidlet.resetFrameTiming();
        boolean leave = false;
        if(menus == null)
            buildPages();
        if(current != menus[state[3]])
        {
            current = menus[state[3]];
            if(state[3] == 1)
            {
                if(state[0] > 1)
                    nextStep[1] = 0;
                else
                    nextStep[1] = -7;
                current.addText(Display2.getString(481 + state[2]), null, 1);
                current.setItem(0, 1, describe(state[2], 1), null, -1);
                current.setAnchor(Display2.getWidth(), Display2.getHeight());
            }
            current.show();
        } else
        {
            int[] selection = current.update(delta);
            if(selection != null)
            {
                if(selection[0] == 0)
                {
                    if(selection[1] == 5)
                    {
                        state[3] = nextStep[state[3]];
                        // Leaving drops the pages, so buildPages runs again next time.
                        if(state[3] == -7)
                        {
                            leave = true;
                            current = null;
                            menus = null;
                        }
                    }
                } else
                if(selection[0] == 1 && state[3] == 0)
                {
                    state[2] = selection[1];
                    state[3] = 1;
                }
            }
        }
        return leave ? 1 : 0;
    }

    public void draw(Graphics graphics)
    {
        if(current != null)
            current.renderAt(graphics, 0, 0);
    }

    public void handleKey(int key, int type)
    {
        if(current != null)
            current.handleKey(key, type);
    }

    /**
     * Clears every table and stores the empty tables.
     */
    public void clearScores()
    {
        for(int i = 0; i < state[0]; i++)
            for(int j = 0; j < COLUMNS; j++)
                for(int k = 0; k < state[1]; k++)
                    scores[i][j][k] = 0;
        save();
    }
}
