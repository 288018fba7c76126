/*
 * Runs the best-times screen. loadRecords reads three times and three three-letter names from the
 * stored record. paint wipes the screen open and draws each name with its time in a bitmap font,
 * letters dropping into place. If a row was stored as "a.a.a", the player types a name there:
 * handleKeys changes the letter or cursor, the letter goes into editBuffer, and updateEditName
 * copies it, blinking, into that row. The start key calls saveRecords, which writes the record
 * back; after that, a key of 16 or more runs the closing wipe, which calls resetMenu.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NameEntry 
{
    Graphics g;
    
    /**
     * Row being entered, 1 to 3, or 0 when none. loadRecords sets it and the start key clears it.
     */
    int editing = 0;
    /**
     * Best times in milliseconds, read from the record and written back unchanged by saveRecords.
     */
    long time1;
    long time2;
    long time3;
    /**
     * Names in display form with letters at positions 0, 2 and 4, as in "A.B.C. ", so each is 7
     * characters.
     */
    String name1;
    String name2;
    String name3;
    /**
     * Per-character downward offsets in pixels for each row. 15 matches the 7-character name plus
     * the 8-character time.
     */
    int bounce1[] = new int[15];
    int bounce2[] = new int[15];
    int bounce3[] = new int[15];
    Image hiscoreImage;
    Image fontImage;
    int wipeX;
    int wipeY;
    boolean fadeDone;
    /**
     * Character code chosen for the cursor position, kept between 'A' and 'Z'.
     */
    int letter;
    /**
     * Blink counter from 0 to 31; values above 25 hide the letter under the cursor.
     */
    int frame;
    /**
     * Which of the three letters is being edited, 0 to 2.
     */
    int cursor;
    String editBuffer = "A.A.A. ";
    Image optionsImage;
    
	/** Creates a new instance of NameEntry */
    public NameEntry() 
    {
        cursor = 0;
        letter = 'A';
        fadeDone = false;
        wipeX = 88;
        wipeY = 104;
        loadImages();
    }
    
    public boolean stepFade()
    {
        if( (wipeX != 0) && !fadeDone )
        {
            if( wipeX <= 8 )
            {
                g.setClip( 0, 0, 176, 208 );
                wipeX = 0;
                wipeY = 0;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 8;
                return true;
            }
            // Keeps the clip centred on the 176x208 screen: wipeX 80 and wipeY 95 give (80, 95,
            // 16, 18). Starting at 88, wipeX reaches 8 after 10 steps, and the branch above then
            // shows the whole screen and ends the opening wipe.
            g.setClip( wipeX, wipeY, 2*(88 - wipeX), 2*(104 - wipeY) );
            wipeX = wipeX - 8;
            wipeY = wipeY - 9;
            return true;
        }
        else
        {
            // Closing wipe as in HelpScreen: the screen is blacked out, the rectangle shrinks over
            // 12 steps, and then keys are cleared and resetMenu is called.
            if( fadeDone )
            {
                g.setColor( 0 );
                g.fillRect( 0, 0, 176, 208 );
                if( wipeX > 88 )
                {
                    g.setClip( 0, 0, 0, 0 );
                    wipeX = 88;
                    wipeY = 104;
                    GameCanvas.instance.keyState = 0;
                    GameCanvas.instance.keyCooldown = 8;
                    GameCanvas.instance.resetMenu();
                    return true;
                }
                g.setClip( wipeX, wipeY, 2*(88 - wipeX), 2*(104 - wipeY) );
                wipeX = wipeX + 8;
                wipeY = wipeY + 9;
                return true;
            }
        }
        return false;
    }
    
    public void paint( Graphics graphics )
    {
        g = graphics;
        if( stepFade() )
        {
            // During a wipe only the header is drawn, into the buffer. That buffer is copied to
            // the screen through the wipe clip, and the names appear once the wipe ends.
            g = GameCanvas.instance.bufferGraphics;
            
            drawHeader();
            
            graphics.drawImage( GameCanvas.instance.buffer, 0, 0, 0 );   
            return;
        }
        drawHeader();
        drawNames();
        decayBounce();
        // While a row is being entered, the hint is drawn with a shadow and keys are read. The
        // chosen letter is then stored at index cursor*2 of editBuffer before the edited row is
        // updated on this same call.
        if( editing != 0 )
        {
            g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
            g.setColor( 0 );
            g.drawString( "< use arrows to change name >", 89, 184, Graphics.HCENTER|Graphics.TOP );
            g.setColor( 255, 255, 255 );
            g.drawString( "< use arrows to change name >", 88, 183, Graphics.HCENTER|Graphics.TOP );
            
            g.setColor( 0 );
            g.drawString( "< and press start >", 89, 196, Graphics.HCENTER|Graphics.TOP );
            g.setColor( 255, 255, 255 );
            g.drawString( "< and press start >", 88, 195, Graphics.HCENTER|Graphics.TOP );
            
            handleKeys();
            
            byte editBuf[] = editBuffer.getBytes();
            editBuf[cursor * 2] = (byte)letter;
            editBuffer = new String( editBuf );
            updateEditName(); 
            return;
        }
        else
        {
            // The start key is read here only when no row is being edited. When handleKeys ends
            // editing it clears keyState, so that press does not also start the closing wipe.
            if( GameCanvas.instance.keyState >= 16 )
                fadeDone = true;
        }
    }
    
    /**
     * Draws the background, then a 98x19 region of the options image (columns 152 to 249, since
     * the image sits at x -113 and the clip starts at 39), then the table image.
     */
    public void drawHeader()
    {
        // blank out the background
        g.drawImage( GameCanvas.instance.tiledBackground, GameCanvas.instance.bgScrollX, GameCanvas.instance.bgScrollY, 0 );

        g.setClip( 39, 10, 98, 19 );
        g.drawImage( optionsImage, -113, 10, 0 );
        g.setClip( 0, 0, 176, 208 );
        
        g.drawImage( hiscoreImage, 10, 40, 0 );
    }
    
    /**
     * charWidths[c] is the character's left edge in fontImage and charWidths[c+1] the next one's,
     * so their difference is its width; the 13-pixel-high clip shows only that slice. Spaces draw
     * nothing, and '.' and ':' are nudged right by 2 and 1 pixels. The clip is left narrowed, so
     * callers restore it.
     */
    public void drawChar( byte c, int x, int y )
    {
        if( c == 32 )
            return;
        
        if( c == 46 )
            x += 2;
        
        if( c == 58 )
            x += 1;
        
        int start = GameCanvas.instance.charWidths[c];
        int width = GameCanvas.instance.charWidths[c+1] - start;
        g.setClip( x, y, width, 13 );
        g.drawImage( fontImage, x - start, y, 0 );
    }
    
    /**
     * Each row is the name followed by its time, drawn 11 pixels per character from x 8 at y 75,
     * 101 and 127. Each character is lowered by its own bounce offset.
     */
    public void drawNames()
    {
        int x = 8;
        int y = 75;
        
        String tempStr = name1 + formatTime( time1, true );
        byte[] strb = tempStr.getBytes();
        
        for( int i = 0; i < tempStr.length(); i++ )
        {
            drawChar( strb[i], x, y + bounce1[i] );
            x += 11;
        }
        
        x = 8;
        y = 85 + 16;
        
        tempStr = name2 + formatTime( time2, true );
        strb = tempStr.getBytes();
        for( int i = 0; i < tempStr.length(); i++ )
        {
            drawChar( strb[i], x, y + bounce2[i] );
            x += 11;
        }
        
        x = 8;
        y = 95 + 32;
        
        tempStr = name3 + formatTime( time3, true );
        strb = tempStr.getBytes();
        for( int i = 0; i < tempStr.length(); i++ )
        {
            drawChar( strb[i], x, y + bounce3[i] );
            x += 11;
        }
        g.setClip( 0, 0, 176, 208 );
    }
    
    /**
     * frame wraps from 31 to 0, so the cursor letter is blanked on 6 of every 32 calls and appears
     * to blink. The blanked or full text replaces the name of the row given by editing.
     */
    public void updateEditName()
    {
        frame = (frame + 1) & 31;
        String tempEditing = editBuffer;
        if( frame > 25 )
        {
            byte[] editBuf = editBuffer.getBytes();
            editBuf[cursor * 2] = 32;
            tempEditing = new String(editBuf);
        }
        switch( editing )
        {
            case 1: 
                name1 = tempEditing; 
                break;
            
            case 2: 
                name2 = tempEditing; 
                break;
            
            case 3: 
                name3 = tempEditing; 
        }
    }
    
    /**
     * Key value 1 steps the letter back and 2 steps it forward, wrapping between 'A' and 'Z'.
     * Values 4 and 8 move the cursor, clamped to 0..2, and 16 saves and ends editing; other values
     * change nothing. Each handled key clears keyState and sets a cooldown, short for letters and
     * longer for cursor and start.
     */
    public void handleKeys()
    {
        switch( GameCanvas.instance.keyState )
        {
            case 1:
                letter--;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 2;
                // frame 0 shows the new letter at once, since updateEditName raises it to 1 before
                // testing.
                frame = 0;
                if( letter < 'A' )
                    letter = 'Z';
            break;
            
            case 2:
                letter++;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 2;
                frame = 0;
                if( letter > 'Z' )
                    letter = 'A';
            break;
            
            case 4:
                cursor--;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 8;
                // frame 26 becomes 27 in updateEditName, so the new position starts in its blank
                // phase.
                frame = 26;
                if( cursor < 0 )
                    cursor = 0;
            break;
            
            case 8:
                cursor++;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 8;
                frame = 26;
                if( cursor > 2 )
                    cursor = 2;
            break;
            
            case 16:
                saveRecords();
                editing = 0;
                GameCanvas.instance.keyState = 0;
                GameCanvas.instance.keyCooldown = 16;
            break;
        }
    }
    
    /**
     * Reads three 8-byte times, skips 45 bytes, then reads nine 2-byte chars, three per name, and
     * puts them in dotted form.
     */
    public void loadRecords()
    {
        byte[] buffer = GameCanvas.instance.resources.loadRecord();
        ByteArrayInputStream b = new ByteArrayInputStream( buffer );
        DataInputStream s = new DataInputStream( b );
        
        try
        {
            time1 = s.readLong();
            time2 = s.readLong();
            time3 = s.readLong();
            s.skipBytes( 45 );
            name1 = "" + s.readChar() + "." + s.readChar() + "." + s.readChar() + ". ";
            name2 = "" + s.readChar() + "." + s.readChar() + "." + s.readChar() + ". ";
            name3 = "" + s.readChar() + "." + s.readChar() + "." + s.readChar() + ". ";
            s.close();
        }
        catch( IOException i )
        {
        }

        // A stored name of "a.a.a" marks a free row: it is shown as "A.A.A" and chosen for
        // editing. If several rows match, the later row wins.
        if( name1.compareTo("a.a.a. ") == 0 )
        {
            name1 = "A.A.A. ";
            editing = 1;
        }
        if( name2.compareTo("a.a.a. ") == 0 )
        {
            name2 = "A.A.A. ";
            editing = 2;
        }
        if( name3.compareTo("a.a.a. ") == 0 )
        {
            name3 = "A.A.A. ";
            editing = 3;
        }
        
        // Starting offsets grow by half plus 25 per character: 100, 175, 287 and so on. Rows 2 and
        // 3 start 100 and 200 lower, so later characters and lower rows take longer to settle.
        int offset = 100;
        for( int i = 0; i < bounce1.length; i++ )
        {
            bounce1[i] = offset;
            bounce2[i] = offset + 100;
            bounce3[i] = offset + 200;
            offset = (offset*15)/10;
            offset += 25;
        }
    }
    
    public void loadImages()
    {
        fontImage = GameCanvas.instance.resources.getImage( "fontmaxi.png" );
        optionsImage = GameCanvas.instance.resources.getImage( "options.png" );
        hiscoreImage = GameCanvas.instance.resources.getImage( "hiscorec.png" );
    }
    
    public void decayBounce()
    {
        for( int i = 0; i < bounce1.length; i++ )
        {
            if( bounce1[i] != 0 )
            {
                // Each frame removes a tenth of the offset, so 100 becomes 90 and then 81. Rows 2
                // and 3 lose a fifteenth and a twentieth, so row 3 settles slowest. Each share is
                // rounded up, so small offsets still reach 0.
                bounce1[i] = bounce1[i] - (bounce1[i] + 9)/10;
                if( bounce1[i] < 0 )
                    bounce1[i] = 0;
            }
            if( bounce2[i] != 0 )
            {
                bounce2[i] = bounce2[i] - (bounce2[i] + 14)/15;
                if( bounce2[i] < 0 )
                    bounce2[i] = 0;
            }
            if( bounce3[i] != 0 )
            {
                bounce3[i] = bounce3[i] - (bounce3[i] + 19)/20;
                if( bounce3[i] < 0 )
                    bounce3[i] = 0;
            }
        }
    }
    
    /**
     * Turns milliseconds into HH:MM:SS, with spaces instead of colons when colon is false.
     * 3,723,000 ms is 3723 s: 1 hour, 62 minus 60 = 2 minutes and 3723 minus 3720 = 3 seconds,
     * giving "01:02:03". Each field under 10 gets a leading zero.
     */
    public String formatTime( long gameTime, boolean colon )
    {
        gameTime = gameTime / 1000;
        long hours = gameTime / 3600;
        long minutes = (gameTime/60) - hours*60;
        long seconds = gameTime-((int)(gameTime/60)*60);       
        String a = "";
        if( hours < 10 )
            a = "0";
        String b = "";
        if( minutes < 10 )
            b = "0";
        String c = "";
        if( seconds < 10 )
            c = "0";
        return "" + a + Long.toString( hours ) + ((colon)?":":" ") + b + Long.toString( minutes ) + ((colon)?":":" ") + c + Long.toString( seconds );
    }
    
    /**
     * editing is cleared before loadRecords so that loadRecords can pick a new row to edit.
     */
    public void reset()
    {
        wipeX = 88;
        wipeY = 104;
        fadeDone = false;
        editing = 0;
        editBuffer = "A.A.A. ";
        cursor = 0;
        letter = 'A';
        frame = 0;
        loadRecords();
    }
    
    /**
     * frame is set to 0 before updateEditName, so the row receives the unblanked editBuffer. Only
     * the letters at positions 0, 2 and 4 of each name are saved.
     */
    public void saveRecords()
    {
        frame = 0;
        updateEditName();

        String name1a = "" + name1.charAt(0) + name1.charAt(2) + name1.charAt(4);
        String name2a = "" + name2.charAt(0) + name2.charAt(2) + name2.charAt(4);
        String name3a = "" + name3.charAt(0) + name3.charAt(2) + name3.charAt(4);
        
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream( b );
        
        // The current record is reread so its 45 bytes after the times, from offset 24, pass
        // through unchanged. The new record is 24 + 45 + 18 = 87 bytes.
        byte[] buffer = GameCanvas.instance.resources.loadRecord();
        
        try
        {
            s.writeLong( time1 );
            s.writeLong( time2 );
            s.writeLong( time3 );
            s.write( buffer, 3*8, 45 );
            // Names are stored in capitals, so a saved row no longer matches "a.a.a" in
            // loadRecords.
            s.writeChars( name1a );
            s.writeChars( name2a );
            s.writeChars( name3a );

            // buffer is replaced only after every write; if a write fails, buffer still holds the
            // record as read, and that is what gets saved.
            buffer = b.toByteArray();

            s.close();
        }
        catch( IOException i )
        {
        }
        
        GameCanvas.instance.resources.saveRecord( buffer );
    }
}
