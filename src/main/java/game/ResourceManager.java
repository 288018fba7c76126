/*
 * Loads the game's images and data from one packed resource, and keeps the saved record in the
 * device record store. The packed file holds an int length and an index, then an int length and
 * the data block. Each 20-byte index entry is a 12-byte name, trimmed when read, followed by an
 * int offset and an int length into the data block. loadNext decodes one entry per call so a
 * progress bar can be drawn between calls; getImage and getBytes then look entries up by name.
 * loadRecord and saveRecord read and replace record 1, creating a default record the first time.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourceManager
{
    String recordName = "GoingHome";
    RecordStore recordStore;
    /**
     * The raw data block and index; both are released once every entry is loaded.
     */
    private byte packData[] = null;
    private byte indexData[] = null;
    private String resourcePath;
    int loadedCount;
    /**
     * Position and size in packData of the entry last matched by findEntry; readEntry reads them
     * immediately afterwards.
     */
    int entryOffset;
    int entryLength;
    Image images[];
    String names[];
    Vector entries;

    public ResourceManager()
    {
        resourcePath = "/res/a.c";
        loadedCount = 0;
        images = null;
        names = null;
        entries = null;
        initArrays();
    }

    private byte[] createDefaultRecord(){
	   byte[] data=null;
	   ByteArrayOutputStream recordStream;
	   DataOutputStream dis;

	   recordStream = new ByteArrayOutputStream();
       dis = new DataOutputStream(recordStream);
       try{
	       // 5*60*60*1000 is 18,000,000 ms. The three default times are ascending, which is the
	       // order updateBestTimes inserts into.
	       dis.writeLong(5*60*60*1000);
	       dis.writeLong(7*60*60*1000);
	       dis.writeLong(10*60*60*1000);
	       
	       // The 45-byte block is all zero except its first byte.
	       byte[] stateBlock=new byte[45];
   	       stateBlock[0]=-1;
	       dis.write(stateBlock, 0, 45 );
	
	       dis.writeChars("MAN");
	       dis.writeChars("DON");
	       dis.writeChars("VAN");
	
	       data=recordStream.toByteArray();
	       
	       dis.close();
	       recordStream.close();
       }
       catch(IOException e){}
	   
       return data;

    	
   }

    public void initArrays()
    {
        readIndex();
        // 0x14 is 20, the size of one index entry, so a 400-byte index gives 20 slots.
        images = new Image[indexData.length / 0x14];
        names = new String[images.length];
        entries = new Vector(images.length);
    }

    public void drawProgress(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.drawRect(37, 194, 101, 11);
        graphics.setColor(192, 192, 192);
        // The bar width is the loaded share of 100 pixels; 30 of 60 entries fills 50.
        graphics.fillRect(38, 195, (loadedCount * 100) / images.length, 10);
    }

    private int findEntry(String s)
    {
        byte name[] = new byte[12];
        ByteArrayInputStream recordStream = new ByteArrayInputStream(indexData);
        DataInputStream dis = new DataInputStream(recordStream);
        try
        {
            // Linear scan over 20-byte entries. On a match it returns the entry's byte position in
            // the index; otherwise it returns -1 and leaves entryOffset and entryLength unchanged.
            for(int i = 0; i < indexData.length; i += 20)
            {
                dis.read(name);
                if((new String(name)).trim().compareTo(s) == 0)
                {
                    entryOffset = dis.readInt();
                    entryLength = dis.readInt();
                    dis.close();
                    recordStream.close();
                    return i;
                }
                dis.skipBytes(8);
            }

            dis.close();
            recordStream.close();
        }
        catch(IOException e) { return -1; } return -1;
    }

    public byte[] getBytes(String s)
    {
        // Both lookups match against names filled in by loadNext, so call them after loading has
        // completed.
        for(int i = 0; i < images.length; i++)
            if(names[i].compareTo(s) == 0)
                return (byte[])entries.elementAt(i);

        return null;
    }

    public Image getImage(String s)
    {
        for(int i = 0; i < images.length; i++)
            if(names[i].compareTo(s) == 0)
                return images[i];

        return null;
    }

    public byte[] loadRecord(){
	   byte[] data=null;
       try{
               //Settings
               recordStore = RecordStore.openRecordStore(recordName, true );
               // A new store gets the default record, so record 1 exists before getRecord(1).
               if (recordStore.getNumRecords()==0){
	               data=createDefaultRecord();
                   recordStore.addRecord(data,0,data.length);

               }
               // On a record store error, the method returns whatever data already held, which is
               // null if nothing was read or built.
               data = recordStore.getRecord( 1 );
               recordStore.closeRecordStore();
	   }
        catch(RecordStoreException e){}
	   
	   return data;
   	
   }
    
    public byte[] readResource(String s)
    {
        byte b[] = null;
        try
        {
            InputStream instream = getClass().getResourceAsStream(s);
            // The extra byte leaves room for the final read that returns -1 when the stream
            // delivers exactly available() bytes. Whenever a read fills the buffer, it grows by
            // 1024. Unused trailing bytes do no harm, because readIndex reads by length prefix.
            b = new byte[instream.available() + 1];
            int offset = 0;
            int xfered = 0;
            for(; (xfered = instream.read(b, offset, b.length - offset)) != -1; offset += xfered)
            {
                if(offset + xfered == b.length)
                {
                    byte b1[] = new byte[offset + xfered + 1024];
                    System.arraycopy(b, 0, b1, 0, offset + xfered);
                    b = b1;
                }
            }

            instream.close();
            return b;
        }
        catch(IOException e) { return b; }
    }

    private byte[] readEntry(String s)
    {
        findEntry(s);
        ByteArrayInputStream recordStream = new ByteArrayInputStream(packData);
        DataInputStream dis = new DataInputStream(recordStream);
        // Reads entryLength bytes from entryOffset, as findEntry left them.
        byte buff[] = new byte[entryLength];
        try
        {
            dis.skipBytes(entryOffset);
            dis.read(buff);
            dis.close();
            recordStream.close();
        }
        catch(IOException e) { }
        return buff;
    }

    private void readIndex()
    {
        try
        {
            ByteArrayInputStream recordStream = new ByteArrayInputStream(readResource(resourcePath));
            DataInputStream dis = new DataInputStream(recordStream);
            indexData = new byte[dis.readInt()];
            dis.read(indexData);
            packData = new byte[dis.readInt()];
            dis.read(packData);
            dis.close();
            recordStream.close();
        }
        catch(IOException iOException) { }
    }

    public void loadNext(Graphics graphics)
    {
        drawProgress(graphics);
        if(loadedCount < images.length)
        {
            // The name comes straight from the index, at entry loadedCount.
            String name = (new String(indexData, loadedCount * 20, 12)).trim();
            names[loadedCount] = name;
            entries.addElement(name);
            // Names ending in ".png" become images; other entries keep their raw bytes in entries,
            // replacing the name stored there.
            if(name.substring(name.length() - 4, name.length()).compareTo(".png") == 0)
            {
                images[loadedCount] = Image.createImage(readEntry(name), 0, entryLength);
            } else
            {
                byte d[] = readEntry(name);
                entries.setElementAt(d, loadedCount);
            }
            loadedCount++;
        } else
        {
            // -1 marks loading as complete, and the raw blocks are released.
            loadedCount = -1;
            indexData = null;
            packData = null;
        }
    }

    public void saveRecord(byte[] data)
    {
       // Called first so that the store and record 1 exist before setRecord.
       loadRecord();
       try{
    	   
       recordStore = RecordStore.openRecordStore(recordName, true );
       recordStore.setRecord( 1, data, 0, data.length);
   	   recordStore.closeRecordStore();}

    	  catch(RecordStoreException e){}
    }

}
