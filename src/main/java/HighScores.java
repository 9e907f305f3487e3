/*
 * Keeps the high score table, a list of name and score entries ordered from the highest score
 * down. The table is loaded from the record store ttb.hsc when the object is built and written
 * back by saveScores, with one record per entry holding a UTF name followed by an int. submitScore
 * files a score under the name from the name entry form. draw paints the table centered, with that
 * player's row highlighted.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScores {
    /**
     * Ordered by descending score; a new entry goes after any existing entries with an equal
     * score.
     */
    private Vector scores;
    private Font font;
    private int width;
    private int height;
    
    private NameEntryForm nameForm;
    
    public HighScores(NameEntryForm nameForm, int w, int h, Font f) {
        this.nameForm = nameForm;

        font = f;
        width = w;
        height = h;
        
        scores = new Vector();
        
        boolean success = loadScores();
        
        // Any load error discards whatever was read, as does an empty store, and the table falls
        // back to six Noname entries at 0.
        if (!success || getCount() <= 0)
            resetScores();
    }
    
    /**
     * Six entries is the size that submitScore then preserves, since each change removes one entry
     * and inserts one.
     */
    private void resetScores() {
        scores.removeAllElements();
        
        scores.addElement(new ScoreEntry("Noname", 0));
        scores.addElement(new ScoreEntry("Noname", 0));
        scores.addElement(new ScoreEntry("Noname", 0));
        scores.addElement(new ScoreEntry("Noname", 0));
        scores.addElement(new ScoreEntry("Noname", 0));
        scores.addElement(new ScoreEntry("Noname", 0));
    }
    
    private boolean loadScores() {
        RecordStore highscoreStore = null;
        RecordEnumeration re = null;
        boolean success = true;

        try {
            highscoreStore = RecordStore.openRecordStore("ttb.hsc", true);
        } catch (RecordStoreException ex1) {
            System.out.println(ex1);
            ex1.printStackTrace();

            return false;
        }

        try {
            re = highscoreStore.enumerateRecords(null, null, false);
        } catch (RecordStoreException ex2) {
            System.out.println(ex2);
            ex2.printStackTrace();

            success = false;
        }

        // After a load, the records are the only source of entries; each goes through
        // insertSorted, so the order of records in the store does not matter.
        scores.removeAllElements();
        
        try {
            while ( re.hasNextElement() ) {
                int id = re.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(highscoreStore.getRecord(id));
                DataInputStream dis = new DataInputStream(bais);
                
                try {
                    // The reads must match the writeUTF-then-writeInt order in saveScores. A
                    // record that ends early raises EOFException, which marks the load as failed
                    // but still lets later records be read.
                    ScoreEntry se = new ScoreEntry(dis.readUTF(), dis.readInt());
                    
                    insertSorted(se);
                } catch (EOFException exe) {
                    System.out.println(exe);
                    exe.printStackTrace();

                    success = false;
                }
            }
        } catch (RecordStoreException ex3) {
            System.out.println(ex3);
            ex3.printStackTrace();
            success = false;
        } catch (IOException ex4) {
            System.out.println(ex4);
            ex4.printStackTrace();
            success = false;
        }

        try {
            highscoreStore.closeRecordStore();
        } catch (RecordStoreException ex5) {
            System.out.println(ex5);
            ex5.printStackTrace();

            success = false;
        }
        
        return success;
    }

    /**
     * Deletes every existing record, then writes one record per entry in table order. A store that
     * fails to open ends the save; errors at the later steps are printed and the remaining steps
     * still run.
     */
    public final void saveScores() {
        RecordStore highscoreStore = null;
        RecordEnumeration re = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);

        byte[] bs;

        int ri = 0;
        
        try {
            highscoreStore = RecordStore.openRecordStore("ttb.hsc", true);
        } catch (RecordStoreException ex1) {
            System.out.println(ex1);
            ex1.printStackTrace();
            return;
        }

        try {
            re = highscoreStore.enumerateRecords(null, null, false);
        } catch (RecordStoreException ex2) {
            System.out.println(ex2);
            ex2.printStackTrace();
        }

        try {
            // Old records are all deleted first, so the store mirrors the current table instead of
            // collecting records across saves.
            while ( re.hasNextElement() ) {
                ri = re.nextRecordId();
                
                try {
                    highscoreStore.deleteRecord(ri);
                } catch (RecordStoreException ex3) {
                    System.out.println(ex3);
                    ex3.printStackTrace();
                }
            }
        } catch (RecordStoreException ex4) {
            System.out.println(ex4);
            ex4.printStackTrace();
        }

        // Each record is built in the shared stream: flush pushes the bytes into baos, toByteArray
        // copies them, and reset after addRecord empties the stream so the next record holds only
        // its own entry.
        for (int i = 0; i < getCount(); i++) {
            ScoreEntry se = (ScoreEntry) scores.elementAt(i);
            
            try {
                dos.writeUTF(se.name);
                dos.writeInt(se.score);
                dos.flush();
            } catch (IOException iex1) {
                System.out.println(iex1);
                iex1.printStackTrace();
            }

            bs = baos.toByteArray();

            try {
                highscoreStore.addRecord(bs, 0, bs.length);
                baos.reset();
            } catch (RecordStoreException ex5) {
                System.out.println(ex5);
                ex5.printStackTrace();
            }
        }

        try {
            highscoreStore.closeRecordStore();
        } catch (RecordStoreException ex6) {
            System.out.println(ex6);
            ex6.printStackTrace();
        }
    }
    
    private int getCount() {
        return scores.size();
    }
    
    public final void submitScore(int score) {
        ScoreEntry newScore = new ScoreEntry(nameForm.getName(), score);

        // A name already in the table, matched without regard to case, keeps a single entry. That
        // entry is replaced only by a strictly higher score, and it is removed first so
        // insertSorted can place the new one.
        int index = findPlayerIndex();
        
        if (index != -1) {
            ScoreEntry se = (ScoreEntry) scores.elementAt(index);
            if (newScore.score > se.score) {
                scores.removeElementAt(index);
                
                insertSorted(newScore);
            }
        } else {
            // Example: with 50,40,30,20,10,0 and a new name scoring 25, the score is inserted
            // before 20, giving seven entries; dropping the last (0) leaves 50,40,30,25,20,10. The
            // newcomer beats the old last, so it is never the one removed. A score equal to the
            // lowest does not enter.
            ScoreEntry se = (ScoreEntry) scores.elementAt(getCount() - 1);
            
            if (newScore.score > se.score) {
                insertSorted(newScore);
                
                scores.removeElementAt(getCount() - 1);
            }
        }
    }
    
    /**
     * Inserts before the first entry with a strictly lower score, or at the end if none is lower.
     * Example: a new 30 into 40,30,20 lands at index 2.
     */
    private void insertSorted(ScoreEntry newScore) {
        Enumeration e = scores.elements();
        
        while (e.hasMoreElements()) {
            ScoreEntry se = (ScoreEntry) e.nextElement();
            
            if (se.score < newScore.score) {
                // ScoreEntry does not override equals, so indexOf finds this very object.
                // Returning at once avoids using the enumeration after the Vector has changed.
                scores.insertElementAt(newScore, scores.indexOf(se));
                return;
            }
        }
        
        scores.addElement(newScore);
    }
    
    public final int findPlayerIndex() {
        // Uppercasing both sides makes the match ignore case; the first match wins.
        String currname = nameForm.getName().toUpperCase();
        
        for (int i = 0; i < getCount(); i++) {
            ScoreEntry se = (ScoreEntry) scores.elementAt(i);
            
            if (currname.compareTo(se.name.toUpperCase()) == 0)
                return i;
        }
        return -1;
    }
    
    public final void draw(Graphics g) {
        String title = Strings.get(2);
        
        // The title and a gap line are counted along with the rows. Example: six rows, a 12-pixel
        // font and a 200-pixel screen give 8 lines, 8*12+3*7 = 117 pixels, so y = (200-117)/2 =
        // 41.
        int lines = getCount() + 2;
        int y = (height - (font.getHeight() * lines + 3 * (lines - 1))) / 2;
        
        g.setFont(font);
        
        int x = (width - font.stringWidth(title)) / 2;
        
        // Each text is drawn twice, dark and then light one pixel right and down, which gives a
        // shadow.
        g.setColor(64, 64, 64);
        g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.drawString(title, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

        y += font.getHeight() + font.getHeight();
        y += 3;
        
        // Sample row used to size the table columns
        String sampleRow = "Sample Name   9999";
        
        // The sample row's width sets the table's span: names start at x1, and scores are
        // right-aligned to end at x2.
        int x1 = (width - font.stringWidth(sampleRow)) / 2;
        int x2 = x1 + font.stringWidth(sampleRow);

        String currname = nameForm.getName().toUpperCase();

        for (int i = 0; i < getCount(); i++) {
            ScoreEntry se = (ScoreEntry) scores.elementAt(i);

            String scoreStr;
            
            // The current player's row is drawn in white, and the other rows in grey.
            if (currname.compareTo(se.name.toUpperCase()) == 0) {
                g.setColor(64, 64, 64);
                g.drawString(se.name, x1, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.drawString(se.name, x1 + 1, y + 1, Graphics.TOP | Graphics.LEFT);

                scoreStr = Integer.toString(se.score);

                g.setColor(64, 64, 64);
                g.drawString(scoreStr, (x2 - font.stringWidth(scoreStr)), y, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.drawString(scoreStr, (x2 - font.stringWidth(scoreStr)) + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(64, 64, 64);
                g.drawString(se.name, x1, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(128, 128, 128);
                g.drawString(se.name, x1 + 1, y + 1, Graphics.TOP | Graphics.LEFT);

                scoreStr = Integer.toString(se.score);

                g.setColor(64, 64, 64);
                g.drawString(scoreStr, (x2 - font.stringWidth(scoreStr)), y, Graphics.TOP | Graphics.LEFT);
                g.setColor(128, 128, 128);
                g.drawString(scoreStr, (x2 - font.stringWidth(scoreStr)) + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            
            y = y + font.getHeight();
            y += 3;
        }
    }
}
