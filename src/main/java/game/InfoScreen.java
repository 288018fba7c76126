/*
 * Plays the end-of-game sequence one frame per drawFrame call and records the finishing time. A
 * frame counter drives a fixed timeline of overlapping scenes: a log run drawn through the
 * playfield's own routines, a cat-and-log fall, a hero animation, a rising figure, and then
 * scrolling credits. animFrame and scrollStep cycle the sprite-strip frames. On the very first
 * frame, before the counter advances, updateBestTimes merges the elapsed play time into the three
 * stored best times. At frame 820 the counter is held until a key press sets playfield.leaving,
 * and resetCredits rewinds the counters so the sequence can play again.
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

public class InfoScreen {
	
	
	/**
	 * Frames since the sequence began. It is tested before it is incremented, so only the call
	 * that sees 0 updates the best times.
	 */
	int frame=0;
	Image jungleBackImage, jungleTopImage, waterImage, logDownImage, catDownImage, endBackImage, endWaveImage, waveUpImage, creditsBackImage, spareImage1, spareImage2, spareImage3, spareImage4, spareImage5, spareImage6, spareImage7, spareImage8, spareImage9, spareImage10, spareImage11, spareImage12, spareImage13, spareImage14, spareImage15, spareImage16, spareImage17, spareImage18, spareImage19, spareImage20, spareImage21;
	Image heroFrames[] = new Image[11];
	Image mcFrames[] = new Image[6];
	Image tosunFrames[] = new Image[6];
	/**
	 * Index into heroFrames. It advances once per frame over frames 180 to 190, which is exactly
	 * 11 frames for the 11 images.
	 */
	int heroIndex=0;
	/**
	 * Cycles 0 to 4 and picks one fifth-width frame of the current tosun image.
	 */
	int scrollStep=0;
	/**
	 * Cycles 0, 1, 2 and picks a 78-pixel column of waterImage or a 176-pixel column of
	 * endWaveImage.
	 */
	int animFrame;
	
	/**
	 * Target of the current drawFrame call, kept so drawWater can draw on it; drawWater relies on
	 * drawFrame having set it first.
	 */
	Graphics x;
	
	String creditLines[]={
            "CONGRATULATIONS!",
            "",
            "At last the friends",
            "have passed",
            "through the dangers",
            "in the jungle.",
            "",
            "They are now free",
            "and are making",
            "their way home.",
            "",
            "Who knows what adventures",
            "wait our heros in",
            "the future, what",
            "new worlds will",
            "they discover",
            "and what dangers",
            "will they face.",
            "",
            "Will they be successful",
            "in future adventures?",
            "That’s another",
            "story altogether...",
            "",
            "",
            "Thank you for playing!",
            "",
            "",
            "",
            "",
            "Sample Studio",
            "2003"
            };
	
	public InfoScreen(){
		loadImages();
	}
	
	public void drawFrame(Graphics x){
	//update best times
		if (frame==0) updateBestTimes();

		//clear buffer
		this.x=x;
  		// Clears the 176x208 area to black; colour 0 stays set for the first band that drawWater
  		// draws.
  		x.setColor(0);
  		x.fillRect(0,0,176,208);	
  		//update frame counter
  		frame++;
  		animFrame++;
  		if (animFrame>=3) animFrame=0;
  		//update anim step
  		scrollStep++;
  		if (scrollStep>=5) scrollStep=0;
  		//log run	
		if ((frame>0)&&(frame<150)){
	
		    // Frames 1 to 149: the logs slide left one pixel per frame and the middle log slides
		    // right. The playfield mouse is posed at x = frame + 20, so at frame 100 it stands at
		    // x 120.
		    drawWater();
		    GameCanvas.instance.playfield.sitCounter=8;
		    GameCanvas.instance.playfield.drawHorizontalLog2(110-frame,50, -1);
		    GameCanvas.instance.playfield.drawHorizontalLog3(20-frame,40, -1);
	    	GameCanvas.instance.playfield.drawHorizontalLog3(230-frame,40, -1);
 		 	GameCanvas.instance.playfield.drawHorizontalLog2(176-frame,110, -1);
		    GameCanvas.instance.playfield.drawHorizontalLog3(80-frame,140, -1);
		    GameCanvas.instance.playfield.drawHorizontalLog2(240-frame,130, -1);
		    GameCanvas.instance.playfield.drawMiddleLog(0+frame,78, -1);

			// Blacks out the strip below y 168 before the bottom border image is laid over it at y
			// 160.
			x.setColor(0);
			x.fillRect(0,168,176,40);
			
			GameCanvas.instance.playfield.mouseX=frame+20;
			GameCanvas.instance.playfield.mouseY=25;
			GameCanvas.instance.playfield.tailState=7;
			GameCanvas.instance.playfield.heldKeys=2;
			GameCanvas.instance.playfield.drawMouse();
			x.drawImage(GameCanvas.instance.playfield.backBottomImage,0,160,0);
		
  			GameCanvas.instance.playfield.updateButterflies();
  		}
  		
  		//cat and log
  		if ((frame>=150)&&(frame<180)){
  			// Frames 150 to 179: the cat drops 2 pixels per frame and the log 4, so at frame 160
  			// the cat is at y 80 and the log at y 100.
  			GameCanvas.instance.delay=100;
  			x.drawImage(jungleBackImage,0,30,0);
   			// The water strip is clipped to one 78-pixel frame and slid left by animFrame frames.
   			x.setClip(55,60,78,118);
  			x.drawImage(waterImage,55-animFrame*78,60,0);
  			x.setClip(0,0,176,208);
  			x.drawImage(jungleTopImage,0,40,0);
  			// A 9x7 window follows the cat, and frame&1 swaps between its first two 9-pixel frames
  			// on every frame.
  			x.setClip(100,60+(frame-150)*2,9,7);
  			x.drawImage(catDownImage,100-(frame&1)*9,60+(frame-150)*2,0);
  			x.setClip(0,0,176,208);
  			x.drawImage(logDownImage,90,60+(frame-150)*4,0);
  		}
  		//hero
  		if ((frame>=180)&&(frame<191)){
  			// Frames 180 to 190 show each hero image in turn, centred on the screen.
  			x.drawImage(endBackImage,0,30,0);
  			x.drawImage(waveUpImage,0,81,0);
  			x.drawImage(endWaveImage,0-animFrame*176,87,0);
  			x.drawImage(heroFrames[heroIndex],(176-heroFrames[heroIndex].getWidth())/2,(208-heroFrames[heroIndex].getHeight())/2,0);
  			heroIndex++;
  		}
  		//STATS and MC	
  		if ((frame>=191)&&(frame<287)){
  			// Frames 191 to 286: (frame-191)/16 selects image 0 to 5, each held for 16 frames, so
  			// frame 230 shows image 2. The figure also rises one pixel every 5 frames.
  			x.drawImage(creditsBackImage,0,30,0);
  			x.drawImage(mcFrames[(frame-191)/16],(176-mcFrames[(frame-191)/16].getWidth())/2,30+(208-mcFrames[(frame-191)/16].getHeight())/2-(frame-191)/5,0);
  			// Image 5 has no tosun part. For images 0 to 4, the tosun image is clipped to one
  			// fifth of its width, centred, and raised (mc height + 4)/2 above the mc image.
  			if ((frame-191)/16!=5){
  				x.setClip((176-tosunFrames[(frame-191)/16].getWidth()/5)/2,30+(208-tosunFrames[(frame-191)/16].getHeight())/2-(frame-191)/5-(mcFrames[(frame-191)/16].getHeight()+4)/2,tosunFrames[(frame-191)/16].getWidth()/5,tosunFrames[(frame-191)/16].getHeight());
	  			x.drawImage(tosunFrames[(frame-191)/16],(176-tosunFrames[(frame-191)/16].getWidth()/5)/2-scrollStep*(tosunFrames[(frame-191)/16].getWidth()/5),30+(208-tosunFrames[(frame-191)/16].getHeight())/2-(frame-191)/5-(mcFrames[(frame-191)/16].getHeight()+4)/2,0);
	  			x.setClip(0,0,176,208);
	  			// keyState is cleared on every frame while this part plays.
	  			GameCanvas.instance.keyState=0;
	  		}
  		}
  		
  		//CREDITS
  		if ((frame>=240)&&(frame<900)){
 			// Frames 240 to 899 scroll the credits up one pixel per frame. From 240 to 286 they
 			// overlap the figure; from 287 the background is redrawn under them.
 			x.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
	  		if (frame>=287){ 
	  			x.drawImage(creditsBackImage,0,30,0);
  			}
  			// The text is clipped to y 30 to 175.
  			x.setClip(0,30,176,146);
			for (int i=0;i<creditLines.length;i++){
	  			x.setColor(0,0,0);
	  			// Each line is drawn black one pixel up-left and one pixel down-right of the white
	  			// copy, which gives it a dark edge. Line i's white copy starts at y 191 + 16i and
	  			// moves up one pixel per frame, so at frame 820 the last line (i 31) rests at y
	  			// 107.
	  			x.drawString(creditLines[i], 88, 190-(frame-240)+i*16, Graphics.HCENTER | Graphics.TOP);
	  			x.drawString(creditLines[i], 90, 192-(frame-240)+i*16, Graphics.HCENTER | Graphics.TOP);
	  			x.setColor(255,255,255);
	  			x.drawString(creditLines[i], 89, 191-(frame-240)+i*16, Graphics.HCENTER | Graphics.TOP);
	  		}
	  		x.setClip(0,0,176,208);

  		}  		
  		
  		//keypress - end game
  		if (frame>=820){
  			// From frame 820 the counter is pinned, so the credits stop moving. This check then
  			// runs on every later frame until a keyState of 16 or more sets playfield.leaving.
  			GameCanvas.instance.delay=0;
  			frame=820;
  			if (GameCanvas.instance.keyState>=16) GameCanvas.instance.playfield.leaving=true;
  		}
	}

	/**
	 * Reads the saved record, inserts the elapsed time into the three ascending best times, and
	 * writes the record back. The record holds three longs, then a 45-byte block kept unchanged,
	 * then three three-char names written two bytes per char, 87 bytes in all.
	 */
	public void updateBestTimes()
		{
		long time1=0, time2=0, time3=0;
		String name1="aaa",name2="aaa",name3="aaa";
		
		// Elapsed milliseconds since playfield.startTime.
		long time=System.currentTimeMillis()-GameCanvas.instance.playfield.startTime;
		//load config

	   	ByteArrayInputStream recordStream;
	   	DataInputStream dis;
	   	byte [] data = GameCanvas.instance.resources.loadRecord();
   		recordStream = new ByteArrayInputStream(data);
     	dis = new DataInputStream(recordStream);
     	// If the record is short, reading stops with an IOException, and any field not yet read
     	// keeps its default of 0 or "aaa".
     	try{
     		
	   		time1=dis.readLong();
		   	time2=dis.readLong();
	    	time3=dis.readLong();
	    		
	    	dis.skipBytes(45); //skip stateBlock
	    		
	    	name1=""+dis.readChar()+dis.readChar()+dis.readChar();
	    	name2=""+dis.readChar()+dis.readChar()+dis.readChar();
	    	name3=""+dis.readChar()+dis.readChar()+dis.readChar();
	    		
	    	dis.close();

    	}    		
		catch(IOException e){}


		// The first slot the time beats takes it, with the name "aaa". The slots below it move
		// down one, and the last one drops out.
		if (time<time1){
			time3=time2;
			name3=name2;
			time2=time1;
			name2=name1;
			time1=time;
			name1="aaa";
			}
		else if (time<time2){
				time3=time2;
				name3=name2;
				time2=time;
				name2="aaa";
				}	    	
			else if (time<time3){
				time3=time;
				name3="aaa";
				}

	   	ByteArrayOutputStream recordStream2;
	   	DataOutputStream dis2;
	   	recordStream2 = new ByteArrayOutputStream();
     	dis2 = new DataOutputStream(recordStream2);
    	try{
    		
	   		dis2.writeLong(time1);
		   	dis2.writeLong(time2);
	    	dis2.writeLong(time3);
	    	// Copies the 45-byte block at offset 24, right after the three longs of the record
	    	// just read.
	    	dis2.write(data,24,45);	
	    	dis2.writeChars(name1);
	    	dis2.writeChars(name2);
    		dis2.writeChars(name3);

    		byte[] buff=recordStream2.toByteArray();
    	
    		// saveRecord replaces record 1 with this buffer.
    		GameCanvas.instance.resources.saveRecord(buff);

 	    	dis.close();
     
    	} 
		catch(IOException e){}
		
		}
	
	
	/**
	 * Draws the river for the log scene: a black band from y 44 to 51, a light-blue area from y 52
	 * to 164, then the wave tiles, with the top border over them.
	 */
	public void drawWater(){
 		x.fillRect(0,44,176,8);
 		x.setColor(85,170,255);
     	x.fillRect(0,52,176,113); 		
	 		
  		// Seven 28-pixel tiles cover 196 pixels, enough for the 176-pixel width. Each is clipped
  		// to 28x14, shifted by animationFrame/2 tiles and bobbed vertically by
  		// bounceOffsets[tileAnimPhase/4].
  		for (int i=6;i>=0;i--){
	  		x.setClip(i*28,46+GameCanvas.instance.playfield.bounceOffsets[GameCanvas.instance.playfield.tileAnimPhase/4],28,14);
	  		x.drawImage(GameCanvas.instance.playfield.waveImage,i*28-(GameCanvas.instance.playfield.animationFrame/2)*28,46+GameCanvas.instance.playfield.bounceOffsets[GameCanvas.instance.playfield.tileAnimPhase/4],0);
  		}
 		x.setClip(0,0,176,208);
	    x.drawImage(GameCanvas.instance.playfield.backUpImage,0,0,0);
	}
	
	/**
	 * Every image comes from the resource manager by name, so its loading must already be complete
	 * when this constructor runs.
	 */
	public void loadImages(){
    	jungleBackImage=GameCanvas.instance.resources.getImage("jungback.png");
    	jungleTopImage=GameCanvas.instance.resources.getImage("jungtop.png");
    	waterImage=GameCanvas.instance.resources.getImage("water.png");
    	logDownImage=GameCanvas.instance.resources.getImage("brevnodo.png");
    	catDownImage=GameCanvas.instance.resources.getImage("catdown.png");
    	endBackImage=GameCanvas.instance.resources.getImage("end_back.png");
    	endWaveImage=GameCanvas.instance.resources.getImage("end_wave.png");
    	waveUpImage=GameCanvas.instance.resources.getImage("waveup.png");
    	
    	heroFrames[0]=GameCanvas.instance.resources.getImage("h01.png");
    	heroFrames[1]=GameCanvas.instance.resources.getImage("h02.png");
    	heroFrames[2]=GameCanvas.instance.resources.getImage("h03.png");
    	heroFrames[3]=GameCanvas.instance.resources.getImage("h04.png");
    	heroFrames[4]=GameCanvas.instance.resources.getImage("h05.png");
    	heroFrames[5]=GameCanvas.instance.resources.getImage("h06.png");
    	heroFrames[6]=GameCanvas.instance.resources.getImage("h07.png");
    	heroFrames[7]=GameCanvas.instance.resources.getImage("h08.png");
    	heroFrames[8]=GameCanvas.instance.resources.getImage("h09.png");
    	heroFrames[9]=GameCanvas.instance.resources.getImage("h10.png");
    	heroFrames[10]=GameCanvas.instance.resources.getImage("h11.png");

    	creditsBackImage=GameCanvas.instance.resources.getImage("fonend.png");
    	   	
    	mcFrames[0]=GameCanvas.instance.resources.getImage("mc1.png");
    	mcFrames[1]=GameCanvas.instance.resources.getImage("mc2.png");
    	mcFrames[2]=GameCanvas.instance.resources.getImage("mc3.png");
    	mcFrames[3]=GameCanvas.instance.resources.getImage("mc4.png");
    	mcFrames[4]=GameCanvas.instance.resources.getImage("mc5.png");
    	mcFrames[5]=GameCanvas.instance.resources.getImage("mc6.png");
    	   	
    	tosunFrames[0]=GameCanvas.instance.resources.getImage("tosun2.png");
    	tosunFrames[1]=GameCanvas.instance.resources.getImage("tosun3.png");
    	tosunFrames[2]=GameCanvas.instance.resources.getImage("tosun4.png");
    	tosunFrames[3]=GameCanvas.instance.resources.getImage("tosun5.png");
      	tosunFrames[4]=GameCanvas.instance.resources.getImage("tosun5.png");
    	tosunFrames[5]=GameCanvas.instance.resources.getImage("tosun5.png");


    	}
	
	/**
	 * Rewinds the sequence, so the next drawFrame starts at the log run and updates the best times
	 * again.
	 */
	public void resetCredits(){
		frame=0;
		animFrame=0;
		heroIndex=0;
		scrollStep=0;
	}
	
}
