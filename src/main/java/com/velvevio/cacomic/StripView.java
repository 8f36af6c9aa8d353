/*
 * Holds the pieces of a comic panel as an ordered list of StripObject items, paints them in list
 * order so later items cover earlier ones, and lets touches pick and drag them. Index 0 holds the
 * background, and the code keeps each piece's ID equal to its list index plus one, which is why
 * selectedID 0 means no selection and lookups use get(selectedID-1). Callouts are rendered to
 * bitmaps: drawTextInRect first measures the wrapped text, then bubble, wedge and text are drawn
 * onto a fresh canvas. Undoable edits push a command name onto commandStack and a cloned snapshot
 * onto stripObjectsStack. Undo and redo pop these pairs and replay them through the shared insert,
 * remove and swap helpers, which renumber IDs.
 */
package com.velvevio.cacomic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class StripView extends View {
	/**
	 * Stage size set by the constructor; some placement code multiplies it by scale and some uses
	 * it as it is.
	 */
	private int STAGE_WIDTH = 300;
	private int STAGE_HEIGHT = 270;
	private static final String TAG = "StripView";
	/**
	 * When true, a press drags the piece chosen by selectObject instead of hit-testing the touch
	 * point.
	 */
	public boolean selectLock = false;
	/**
	 * ID of the selected piece, which is its list index plus one; 0 means nothing is selected.
	 */
	public int selectedID = 0;
	public int selectedResourceID;
	public int selectedObjectType;
	public String selectedImageURL;
	public String selectedLinkedImage;
    /**
     * Shared by onDraw, which sets it to the selected piece's bounds, and clearSelected, which
     * empties it.
     */
    private RectF highlightRect;
    private ArrayList<StripObject> stripObjects = new ArrayList<StripObject>();
    /**
     * Snapshots paired one-to-one with commandStack entries; undo pops one from each.
     */
    private Stack<StripObject> stripObjectsStack = new Stack<StripObject>();
    /**
     * Redo counterparts of the two undo stacks, filled by undo and drained by redo.
     */
    private Stack<StripObject> stripObjectsStackRedo = new Stack<StripObject>();
    private Stack<String> commandStack = new Stack<String>();
    private Stack<String> commandStackRedo = new Stack<String>();
    /**
     * Offset from the touched point to the piece's top-left corner, kept so a drag does not make
     * the piece jump to the finger.
     */
    private int touchDeltaX;
    private int touchDeltaY;
    /**
     * Index into peopleCount; removeAll moves it on.
     */
    private int currentFrame =0;
    /**
     * Raised by each add and used as the new piece's ID; lowered by removals.
     */
    private int objectCount =0;
    private int backgroundResourceID;
    /**
     * Number of person pieces (object type 1) per frame index; add uses it to choose where a new
     * person stands.
     */
    private Integer[] peopleCount = {0,0,0};
    Integer[] calloutImageIDs={
	  	     R.drawable.speech0,R.drawable.speech1,R.drawable.speech2
	  	    };
    private Context context;
    private Panel toolbar;
    private Panel toolbarResize;
    private Panel toolbarRotate;
    private Panel toolbarMove;
    /**
     * Display density, used to turn density-independent sizes into pixels as
     * (int)(value*scale+0.5f).
     */
    private float scale;
	/**
	 * Calls layout so the view gets its stage bounds at once, then appends the default background
	 * as object type 9. The list is empty here, so the background lands at index 0 with ID 1.
	 */
	public StripView(Context context,Panel toolbar,Panel toolbarResize,Panel toolbarRotate,Panel toolbarMove,int stageWidth,int stageHeight) {
		super(context);
		 setFocusable(true);
		 highlightRect = new RectF();
		 this.context=context;
		 this.toolbar=toolbar;
		 this.toolbarResize=toolbarResize;
		 this.toolbarRotate=toolbarRotate;
		 this.toolbarMove=toolbarMove;
		 scale = getResources().getDisplayMetrics().density;
		 STAGE_WIDTH=stageWidth;
		 STAGE_HEIGHT=stageHeight;
		 this.layout(0, 0, stageWidth, stageHeight);
		 this.addAtPos(null, R.drawable.back100, 9, 0, 0, 1,-1,0,100f);
	}
	/**
	 * Drops every piece, including the background, and resets the counters. The undo stacks are
	 * left alone, so clearUndoHistory is also needed if old snapshots must not be replayed on the
	 * new list.
	 */
	public void clear(){
		clearSelected();
		stripObjects = new ArrayList<StripObject>();
		currentFrame =0;
	    objectCount =0;
	    this.peopleCount[0] = 0;
	    this.peopleCount[1] = 0;
	    this.peopleCount[2] = 0;
	    backgroundResourceID=0;
	}
	/**
	 * Empties all four stacks; the command and snapshot stacks are cleared together so they stay
	 * paired.
	 */
	public void clearUndoHistory(){
		this.commandStack.clear();
		this.commandStackRedo.clear();
		this.stripObjectsStack.clear();
		this.stripObjectsStackRedo.clear();
	}
	public ArrayList<StripObject> getStripObjects(){
		return this.stripObjects;
	}
	public int getSelectedID(){
		return selectedID;
	}
	public void clearSelected(){
		highlightRect.set(0, 0, 0, 0);
		selectedID=0;
	}
    public int getSelectedResourceID(){
    	return selectedResourceID;
    }
    public int getSelectedObjectType(){
    	return selectedObjectType;
    }
    public String getSelectedImageURL(){
    	return selectedImageURL;
    }
    public String getSelectedLinkedImage(){
    	return selectedLinkedImage;
    }
	/**
	 * Only advances currentFrame, so later person counts use the next peopleCount slot; no piece
	 * leaves the list.
	 */
	public void removeAll(){
		currentFrame++;
	}
	/**
	 * If index 0 already holds a type 9 piece, its snapshot is recorded for undo before setAction
	 * changes it. Otherwise a new type 9 piece is appended, which puts it at index 0 only when the
	 * list is empty, and no undo entry is made.
	 */
	public void setMovingBackground(int id){
		if(stripObjects.size()>0 && stripObjects.get(0).getObjectType()==9){
			//we have a background object
			try{
				stripObjectsStack.push((StripObject)stripObjects.get(0).clone());
				commandStack.push("setMovingBackground");
			} catch (CloneNotSupportedException e) {
				Log.e(TAG, e.getMessage());
			}
			stripObjects.get(0).setAction(id);
		}else{
			//add a background object
			addAtPos(null, id, 9, 0, 0, 1,-1,0,100f);
		}
		invalidate();
	}
	/**
	 * Replaces whatever sits at index 0 with the given image and records the old state for undo.
	 * With an empty list it adds one through addImageAtPos, which records its own 'addImageAtPos'
	 * entry.
	 */
	public void setBackgroundImage(Bitmap bm,int backgroundType,String path,int resourceID,int x,int y){
		if(stripObjects.size()>0 ){
			//we have a background object
			try{
				stripObjectsStack.push((StripObject)stripObjects.get(0).clone());
				commandStack.push("setBackgroundImage");
			} catch (CloneNotSupportedException e) {
				Log.e(TAG, e.getMessage());
			}
			stripObjects.get(0).setImageAndType(bm,backgroundType,path,resourceID,x,y);
		}else{
			//add a background
			addImageAtPos(bm, resourceID,backgroundType, x, y, 1, -1, 0, 100f, path, "");
		}
		invalidate();
	}
	/**
	 * Sets the view's own background drawable and remembers its ID for getBackgroundResourceID.
	 */
	public void setBackground(int resourceID){
	    this.setBackgroundResource(resourceID);
	    this.backgroundResourceID=resourceID;
	}
	/**
	 * Inserts a piece at the slot its ID names; undo and redo use this to put a piece back. IDs
	 * from that slot on are raised by one first: with IDs 1 to 3 and so.getID() 2, the pieces at
	 * indexes 1 and 2 become IDs 3 and 4, and so goes to index 1. The ID minus one must be no
	 * larger than the list size.
	 */
	public void addStripObject(StripObject so){
		if (so.getObjectType()==1) peopleCount[currentFrame]++;
	    objectCount = objectCount+1;
	    //renumber previous
	    for(int i=so.getID()-1;i<stripObjects.size();i++){
	    	StripObject o = stripObjects.get(i);
	    	o.setId(o.getID()+1);
	    }
	    stripObjects.add(so.getId()-1,so);
	    
	    // The selection is cleared because IDs have shifted and selectedID may now point at
	    // another piece.
	    selectedID=0;
	    invalidate();
	}
   /**
    * Adds a piece from a resource near the lower left of the stage, selects it, shows the toolbar
    * and records an 'add' entry so undo can remove it by ID.
    */
   public void add(int id,int object_type) {
    // Sizes here are density-independent values turned into pixels; with scale 1.5 the x becomes
    // (int)(142.5+0.5) = 143, so the +0.5 rounds instead of truncating.
    Point p = new Point();
    //put object somewhere
    p.x=(int)(95 * scale + 0.5f);
    p.y=(int)((STAGE_HEIGHT-115)*scale+0.5f);
    objectCount = objectCount+1;
    int direction=1;
    // The first person on the current frame gets direction 1 and any later one gets direction 0.
    if (object_type==1){
	    peopleCount[currentFrame]++;
	    if (peopleCount[currentFrame]>1){
	    	//second or more avatar on stage. starting for the right
	    	direction=0;
	    } else {
	    	direction=1;
	    }
    }
    StripObject n = new StripObject(this.context,null,id,p,objectCount,object_type,direction,"","",0,0,100);
    		
    //place object starting from left or right
    n.setY((int)((STAGE_HEIGHT-10)*scale+0.5f)-n.getHeight());
    // The first person goes to the left, the second is right-aligned and any further ones use x
    // 95. With scale 1, STAGE_WIDTH 300 and a piece 60 wide, the second person's x is 290-60 =
    // 230.
    if (object_type==1){
	    if(peopleCount[currentFrame]==1){
	    	n.setX((int)(10 * scale + 0.5f));
	    } else if(peopleCount[currentFrame]==2){
	    	n.setX((int)((STAGE_WIDTH-10)*scale+0.5f)-n.getWidth());
	    } else {
	    	n.setX((int)(95 * scale + 0.5f));
	    }
    }
    // Appended, so it is drawn on top; its ID is objectCount, which equals index plus one while
    // objectCount matches the list size.
    stripObjects.add(n);
    selectedID=n.getID();
    selectedObjectType=n.getObjectType();
    selectedResourceID=n.getResourceID();
    toolbar.setVisibility(View.VISIBLE);
    invalidate();
    // The snapshot carries the new ID, which undo passes to removeById.
    try{
	    commandStack.push("add");
    	stripObjectsStack.push((StripObject)n.clone());
    } catch (CloneNotSupportedException e) {
		Log.e(TAG, "clone not supported in add method");
	}
  }
  /**
   * Adds a piece at a given position and list slot without an undo entry. pos -1 appends; any
   * other pos inserts there and leaves the IDs of later pieces unchanged.
   */
  public void addAtPos(Bitmap bm,int id,int object_type,int p_x,int p_y,int direction,int pos,int rotate,float resize) {
    Point p = new Point();
    //put object somewhere
    p.x=p_x;
    p.y=p_y;
    objectCount = objectCount+1;
    // Person pieces count toward peopleCount here, which remove and removeById lower again.
    if (object_type==1){
	    peopleCount[currentFrame]++;
	}
    //place object at right position
    if (pos==-1){
    	stripObjects.add(new StripObject(this.context,bm,id,p,objectCount,object_type,direction,"","",0,rotate,resize));
    } else {
    	stripObjects.add(pos,new StripObject(this.context,bm,id,p,objectCount,object_type,direction,"","",0,rotate,resize));
    }
    invalidate();
  }
  /**
   * Same as addAtPos, but it stores the image URL and linked image, skips the person count, and
   * records 'addImageAtPos', which undo treats like 'add'.
   */
  public void addImageAtPos(Bitmap bm,int id,int object_type,int p_x,int p_y,int direction,int pos,int rotate,float resize, String imageURL,String linkedImage) {
    Point p = new Point();
    //put object somewhere
    p.x=p_x;
    p.y=p_y;
    objectCount = objectCount+1;
    //place object at right position
    StripObject so = new StripObject(this.context,bm,id,p,objectCount,object_type,direction,imageURL,linkedImage,0,rotate,resize);
    if (pos==-1){
    	stripObjects.add(so);
    } else {
    	stripObjects.add(pos,so);
    }
    invalidate();
    try{
    	commandStack.push("addImageAtPos");
    	stripObjectsStack.push((StripObject)so.clone());
    } catch (CloneNotSupportedException e) {
		Log.e(TAG, "clone not supported in add method");
	}
  }
  /**
   * Appends a piece built from a bare bitmap and the stage size, with no undo entry.
   */
  public void add(Bitmap bm) {  
      objectCount = objectCount+1;
      stripObjects.add(new StripObject(bm,true,STAGE_WIDTH,STAGE_HEIGHT,5));
      invalidate();
  }
  /**
   * Word-wraps the text into the width of the rectangle and, if draw is set,
   * draws each line centered horizontally starting at the top of the rectangle.
   *
   * @return the y location below the last line, or 0 if the rectangle is
   *     narrower than 30 pixels or no text could be consumed
   */
  public int drawTextInRect(Canvas canvas, Paint paint, RectF rect, CharSequence text,boolean draw,int objectType) {

      // end is the last index, not the length; the loop stops once start reaches it.
      int start = 0, end = text.length()-1;

      float yStart=rect.top;

      // Lines are wrapped to this pixel width; the cast drops any fraction.
      int width = (int)rect.width();

      if(width < 30)
          return 0;

      // getFontMetricsInt(null) returns the font's recommended line spacing, used as the step
      // between baselines.
      int spaceBetweenLine = paint.getFontMetricsInt(null);

      // Example with every character 10 pixels wide, width 55 and text "ab cd efg": the first pass
      // fits 5 characters, backs up to the space and takes "ab ". The second pass takes "cd " the
      // same way, and the third takes "efg" whole. start then reaches 9 and the loop ends after
      // three line steps.
      while (true) {
          if(start >= end)
              break;
          
          //desired length
          int fullLen = end - start + 1;
          int fitLen = fullLen;
          
          //measure length, shortening length until fit
          while ( fitLen > 0 && paint.measureText(text, start, start + fitLen) > width)
              fitLen--;

          // If not everything fit, break the line after the last whitespace
          int len = fitLen;
          // Backs up so the line ends just after a whitespace character, keeping that space on the
          // line.
          if(fitLen < fullLen) {
              while(len > 0 && !Character.isWhitespace(text.charAt(start + len-1))) {
                  len--;
              }
          }
          
          //a newline inside the line ends it early
          boolean endedAtNewLine = false;
          // A newline inside the fitting part ends the line before it; the newline is consumed but
          // not drawn.
          for(int i = 0; i < len; i++) {
              if(text.charAt(start + i) == '\n') {
                 len = i; 
                 endedAtNewLine = true;
                 break;
              }
          }
          
          //no whitespace and no newline: cut the line where it stops fitting
          if(len < 1 && !endedAtNewLine) {
              len = fitLen;
          }
          // With draw false the method only measures; this is how the callout builders learn the
          // text height before creating their bitmap.
          if(len > 0 && draw){
                  // Draw a line of text, all of it, aligned to the center
                  if(objectType==6 || objectType==7){
                	  //extra bold
                	  Paint paint1 = new Paint();
                	  paint1.setARGB(255, 0, 0, 0);
                	  paint1.setTextAlign(Align.LEFT);
                	  paint1.setTextSize(paint.getTextSize());
                	  paint1.setTypeface(paint.getTypeface());
                	  paint1.setStyle(Style.STROKE);
                	  paint1.setStrokeWidth(4);
                	  Paint paint2 = new Paint();
                	  paint2.setARGB(255, 255, 255, 255);
                	  paint2.setTextAlign(Align.LEFT);
                	  paint2.setTextSize(paint.getTextSize());
                	  paint2.setTypeface(paint.getTypeface());

                      // y is the baseline for drawText, so the first line's glyphs rise above
                      // rect.top.
                      float centered=rect.centerX()-(paint2.measureText(text, start, start+len)/2);
                      canvas.drawText(text, start, start+len, (int)centered,yStart,paint1);
 
                	  canvas.drawText(text, start, start+len, (int)centered,yStart,paint2);
                  } else {
                	  //other callouts
                      float centered=rect.centerX()-(paint.measureText(text, start, start+len)/2);
                      canvas.drawText(text, start, start+len, (int)centered,yStart,paint);
 
                  }
          }
          // Advancing by the consumed count, newline included, keeps the next line from starting
          // on the newline.
          int consumed = len + (endedAtNewLine ? 1 : 0);
          start += consumed;
              
          yStart += spaceBetweenLine;
          // No progress means the text cannot be laid out in this width; returning 0 stops the
          // loop from spinning forever.
          if(consumed < 1) //failsafe
              return 0;
      }
      // The result is rect.top plus one line spacing per line, so for a rect with top 0 it is the
      // text height.
      return Math.round(yStart);
  }
  /**
   * Appends padChar until the string is at least count long; a value already that long comes back
   * unchanged.
   */
  private String pad(String value, int count, char padChar) {
      StringBuffer strb = new StringBuffer(value);
      while (strb.length() < count){
          strb.append(padChar);
      }
      return strb.toString();
  }
  
  /**
   * Builds a callout bitmap at a given spot and appends it as object type 4, with calloutType kept
   * as its resource ID. Unlike addCallout, it records no undo entry. Types 4 and 5 paint bubble
   * and wedge in transparent, so only the text shows.
   */
  public void addCalloutAtPos(int p_x,int p_y,String calloutText,int calloutType,String fontName,float fontSize) {
	  int paddingLeft=(int)(17 * scale + 0.5f);
	  int paddingTop=(int)(17 * scale + 0.5f);
	  int paddingX=(int)(9 * scale + 0.5f);
	  int paddingY=(int)(9 * scale + 0.5f);
	  int maxTextWidth=(int)(153 * scale + 0.5f);
	  int wedgeOffset=60;

      // Types outside 0 to 5 keep the defaults set above, which match types 2 and 3.
      if (calloutType==0 || calloutType==1){
    	  paddingLeft=(int)(9 * scale + 0.5f);
    	  paddingTop=(int)(9 * scale + 0.5f);
    	  paddingX=(int)(9 * scale + 0.5f);
    	  paddingY=(int)(9 * scale + 0.5f);
    	  maxTextWidth=(int)(163 * scale + 0.5f);
    	  wedgeOffset=60;

      } else if(calloutType==2 || calloutType==3){
    	  paddingLeft=(int)(17 * scale + 0.5f);
    	  paddingTop=(int)(17 * scale + 0.5f);
    	  paddingX=(int)(9 * scale + 0.5f);
    	  paddingY=(int)(9 * scale + 0.5f);
    	  maxTextWidth=(int)(153 * scale + 0.5f);
    	  wedgeOffset=60;

      }  else if(calloutType==4 || calloutType==5){
    	  //thought balloon
    	  paddingLeft=(int)(5 * scale + 0.5f);
    	  paddingTop=(int)(5 * scale + 0.5f);
    	  paddingX=(int)(5 * scale + 0.5f);
    	  paddingY=(int)(5 * scale + 0.5f);
    	  maxTextWidth=(int)(250 * scale + 0.5f);
    	  wedgeOffset=0;
      }
      
      // A 1x1 scratch canvas is enough because drawTextInRect is called with draw false and only
      // its measurement is used.
      final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint textPaint = new Paint();
      textPaint.setColor(Color.BLACK); 
      textPaint.setTextSize((int) (fontSize * scale + 0.5f));
      textPaint.setAntiAlias(true);
      // Loads the named font from assets; if that fails, a fixed fallback font asset is loaded
      // instead, and a failure there propagates.
      try{
  	    Typeface tf = Typeface.createFromAsset(context.getAssets(),
  	            fontName+".ttf");
  	    textPaint.setTypeface(tf);
       } catch  (Exception e) {
    	   Typeface tf = Typeface.createFromAsset(context.getAssets(),
   	            "SFToontimeBold.ttf");
    	    textPaint.setTypeface(tf);
       }
      String theText = calloutText;
      // Texts under 10 characters get trailing spaces, which widen the measured bubble. pad is
      // given 10 minus the length as its target, so "hi" becomes "hi" plus six spaces, eight
      // characters in all.
      if(theText.length()<10){
      	theText=pad(theText,(10-theText.length()),' ');
      }
      int width=Math.round(textPaint.measureText(theText));
      textPaint.getFontMetricsInt(null);
      // The single-line width is capped at maxTextWidth and longer text wraps; drawTextInRect
      // never reads the rect's height, so 480 does not limit the text.
      int calloutWidth=width > maxTextWidth ? maxTextWidth : width ;
      
	  int calloutHeight = drawTextInRect(canvas,textPaint,new RectF( 0, 0, calloutWidth, 480),theText,false,calloutType);
	  // The bitmap size is the text block plus both paddings on each side; with scale 1 and type
	  // 0, text 100 wide gives 100+18+18 = 136.
	  RectF calloutRect = new RectF(0,0, calloutWidth + paddingLeft*2 + paddingX*2, calloutHeight + paddingTop*2 + paddingY*2);
      
      final Bitmap textBitMap = Bitmap.createBitmap((int)calloutRect.width(),(int)(calloutRect.height()),Bitmap.Config.ARGB_8888);
      Canvas textCanvas = new Canvas(textBitMap);
      // Text starts 10 scaled units lower than the padding alone because drawTextInRect puts the
      // first baseline at the rect's top.
      RectF textRect = new RectF(paddingX+paddingLeft, paddingY+paddingTop + (10 * scale + 0.5f), calloutRect.width() - paddingX - paddingLeft, calloutRect.height() - paddingY-paddingTop);
      RectF calloutRectNew = new RectF(paddingX, paddingY, calloutRect.width() - paddingX, calloutRect.height() - paddingY);
      
      // position 1 is used for types 0, 2, 4 and 5 and puts the wedge tip at the bottom-left
      // corner; position 0 runs the wedge to the bottom-right corner.
      int position=0;
      Point point = new Point(p_x, p_y);

      //0=from left 1=from right
      if(calloutType==0 || calloutType==2 || calloutType==4 || calloutType==5){
    	  position=1;
      }
      float arcRight, arcTop, arcBottom, tipX;
      if (position==1){
          arcRight=calloutRect.width()/2;
          arcTop=calloutRect.height()/2;
          arcBottom=calloutRect.height();
          tipX=0;
      } else {
          tipX=calloutRect.width()/2;
          arcRight=calloutRect.width();
          arcTop=calloutRect.height()/2;
          arcBottom=calloutRect.height();
      }
      
      // The wedge angle points from the tip toward the arc's corner. For a 200 by 100 bubble with
      // position 1, deltaY is -50 and deltaX is 100, about -26.6 degrees, so the arc starts at
      // -86.6 and sweeps 33.4 degrees.
      double deltaY = arcTop - arcBottom;  
      double deltaX = arcRight - tipX;
      
      float angle = (float) (Math.atan2(deltaY, deltaX) * 180 / Math.PI);
      
      Log.i("jdoe",String.valueOf(angle));
      float length = (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
      Path path = new Path();

      RectF oval = new RectF(0,arcTop,arcRight,arcBottom);
      // The arc sits in the lower half of the bitmap, using the left half or the full width
      // depending on position; lineTo and close turn it into a closed wedge.
      path.addArc(oval, angle-wedgeOffset, angle+wedgeOffset);
      if (position==1){
    	  path.lineTo(tipX, arcBottom);
      } else {
    	  path.lineTo(arcRight, arcBottom);
      }
      path.close();      

      // draw the outer marker, the stroke;
      textPaint.setStrokeWidth(4);
      if(calloutType==4 || calloutType==5){
  	    textPaint.setColor(Color.TRANSPARENT);
      } else {
  	    textPaint.setColor(Color.BLACK);
      }
      textPaint.setStyle(Style.STROKE);
      textCanvas.drawPath(path, textPaint);

      
      //draw callout fill
      if(calloutType==4 || calloutType==5){
    	  textPaint.setColor(Color.TRANSPARENT);
      } else {
    	  textPaint.setColor(Color.WHITE);
      }
      textPaint.setStyle(Style.FILL);
      // Types 2 and 3 are oval; every other type gets a rounded rectangle.
      if(calloutType==2 || calloutType==3){
          textCanvas.drawOval(calloutRectNew, textPaint);
      }else{
    	  textCanvas.drawRoundRect(calloutRectNew, 8*scale+0.5f, 8*scale+0.5f, textPaint);
      }
      
      //draw callout stroke
      textPaint.setStrokeWidth(2);
      if(calloutType==4 || calloutType==5){
    	  textPaint.setColor(Color.TRANSPARENT);
      } else {
	      textPaint.setColor(Color.BLACK);
      }
      textPaint.setStyle(Style.STROKE);
      if(calloutType==2 || calloutType==3){
          textCanvas.drawOval(calloutRectNew, textPaint);
      }else{
    	  textCanvas.drawRoundRect(calloutRectNew, 8*scale+0.5f, 8*scale+0.5f, textPaint);
      }
      
      //draw wedge to match stroke
      textPaint.setStrokeWidth(1);
      if(calloutType==4 || calloutType==5){
  	      textPaint.setColor(Color.TRANSPARENT);
      } else {
	      textPaint.setColor(Color.WHITE);
      }
      textPaint.setStyle(Style.FILL);
      
      Path triangle = new Path( ); 
      oval = new RectF(0,arcTop,arcRight,arcBottom);
      triangle.addArc(oval, angle-wedgeOffset, angle+wedgeOffset);
      if (position==1){
    	  triangle.lineTo(tipX, arcBottom);
      } else {
    	  triangle.lineTo(arcRight, arcBottom);
      }
      triangle.close();      
      textCanvas.drawPath(triangle, textPaint);
      
      //draw text
      textPaint.setColor(Color.BLACK);
      textPaint.setStyle(Style.FILL);
      // This second pass paints the text, now inside textRect of the real bitmap.
      drawTextInRect(textCanvas,textPaint,textRect,theText,true,calloutType);
      objectCount = objectCount+1;
      // The new piece is appended with ID objectCount and direction 1.
      stripObjects.add(new StripObject(this.context,textBitMap,calloutType,point,objectCount,4,1,theText, fontName,fontSize,0,100));
      invalidate();
  }
  /**
   * Builds a callout like addCalloutAtPos, but with wedge geometry per type, a default spot unless
   * keepPosition is set, and an undo entry. whichObject -1 appends a new piece; any other
   * value replaces the piece at that list index.
   */
  public void addCallout(int whichObject,String calloutText,int calloutType,String fontName,float fontSize,boolean keepPosition,int p_x,int p_y){
      // The type chooses the padding, the maximum text width, the strip kept below the bubble for
      // the wedge, and the wedge half-width; unknown types get zeros.
      final Paint paint = new Paint();
	  int calloutHeightOffset;
	  int paddingX;
	  int paddingY;
	  int calloutWidthNoMore;
      int paddingRight;
      int wedgeWidth;
      // Space above the bubble body; the body rect starts at this y.
      int bubbleExtraTopSpace=2;
      //bubbles
      if (calloutType==0 || calloutType==1){
    	  wedgeWidth=(int)(10 * scale + 0.5f);
    	  calloutWidthNoMore=(int)(163 * scale + 0.5f);
    	  calloutHeightOffset=(int)(18 * scale + 0.5f);
    	  paddingRight=(int)(9 * scale + 0.5f);
    	  paddingX=(int)(9 * scale + 0.5f);
    	  paddingY=(int)(9 * scale + 0.5f);
      } else if(calloutType==2 || calloutType==3){
    	  paddingRight=(int)(17 * scale + 0.5f);
    	  paddingY=(int)(17 * scale + 0.5f);
    	  paddingX=(int)(9 * scale + 0.5f);
    	  wedgeWidth=(int)(10 * scale + 0.5f);
    	  calloutWidthNoMore=(int)(153 * scale + 0.5f);
    	  calloutHeightOffset=(int)(18 * scale + 0.5f);
      } else if(calloutType==4 || calloutType==5){
    	  //thought balloon
    	  paddingY=(int)(2 * scale + 0.5f);
    	  paddingX=(int)(2 * scale + 0.5f);
    	  calloutWidthNoMore=(int)(200 * scale + 0.5f);
          paddingRight=(int)(2 * scale + 0.5f);
          calloutHeightOffset=(int)(30 * scale + 0.5f);
          wedgeWidth=(int)(10 * scale + 0.5f);
      } else if(calloutType==6 || calloutType==7){
    	  //boxed text
    	  calloutWidthNoMore=(int)(250 * scale + 0.5f);
    	  paddingY=(int)(9 * scale + 0.5f);
    	  paddingX=(int)(5 * scale + 0.5f);
          paddingRight=(int)(5 * scale + 0.5f);
          calloutHeightOffset=(int)(5 * scale + 0.5f);
          wedgeWidth=0;
      } else {
    	  // With a zero width cap, the text width becomes 0, and drawTextInRect returns 0 because
    	  // the rect is narrower than 30.
    	  calloutWidthNoMore=0;
    	  calloutHeightOffset=0;
    	  paddingX=0;
    	  paddingRight=0;
    	  paddingY=0;
    	  wedgeWidth=0;
      }
      
      final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      paint.setColor(Color.BLACK);
      paint.setTextSize((int) (fontSize * scale + 0.5f));
      paint.setAntiAlias(true);
      try{
  	    Typeface tf = Typeface.createFromAsset(context.getAssets(),
  	            fontName+".ttf");
  	    paint.setTypeface(tf);
       } catch  (Exception e) {
    	   Typeface tf = Typeface.createFromAsset(context.getAssets(),
   	            "SFToontimeBold.ttf");
    	    paint.setTypeface(tf);
       }
      String theText = calloutText;
      // Same padding rule as in addCalloutAtPos.
      if(theText.length()<10){
      	theText=pad(theText,(10-theText.length()),' ');
      }
      int width=Math.round(paint.measureText(theText));
      paint.getFontMetricsInt(null);
      int calloutWidth=width > calloutWidthNoMore ? calloutWidthNoMore : width ;
	  // Measures only; with the rect's top at 0, the value returned is the wrapped text's height.
	  int calloutHeight = drawTextInRect(canvas,paint,new RectF( 0, 0, calloutWidth, 480),theText,false,calloutType);
      // maxWidth and maxHeight are the bitmap size: the text plus padding on both sides, the
      // reserved wedge strip below it and the 2-pixel space above it.
      float maxWidth=calloutWidth + paddingRight * 2 + paddingX * 2;
      float maxHeight=calloutHeight + paddingY * 2 + (calloutHeightOffset + bubbleExtraTopSpace);
      RectF calloutRect = new RectF(0,0, maxWidth,maxHeight);
      
      final Bitmap textBitMap = Bitmap.createBitmap((int)calloutRect.width(),(int)(calloutRect.height()),Bitmap.Config.ARGB_8888);
      Canvas textCanvas = new Canvas(textBitMap);
      // textRect starts 10 scaled units lower because text baselines start at the rect's top.
      RectF textRect = new RectF(paddingX + paddingRight, bubbleExtraTopSpace+paddingY + (10 * scale + 0.5f), calloutRect.width() - paddingX - paddingRight, calloutRect.height() - calloutHeightOffset-paddingY);
      // The bubble body stops calloutHeightOffset above the bitmap bottom; the wedge is drawn into
      // that strip.
      RectF calloutRectNew = new RectF(paddingX, bubbleExtraTopSpace, calloutRect.width() - paddingX, calloutRect.height() - calloutHeightOffset);
      
      // position is 1 for types 0, 2, 4, 6 and 7 and 0 for the rest. It picks the wedge side and,
      // for bubbles over a person, whether the bubble lines up with the person's left or right
      // edge.
      int position=0;
      //0=from left 1=from right
      if(calloutType==0 || calloutType==2 || calloutType==6 || calloutType==7 || calloutType==4){
    	  position=1;
      }
      Point point = new Point();
      
      // keepPosition uses p_x and p_y as given; otherwise a default spot is worked out below.
      if(keepPosition==true){
    	  point = new Point(p_x, p_y);
      } else {
    	  //define some default position
    	  if(calloutType==6){
    		  //top center
    		  point.x=(int)(STAGE_WIDTH/2-maxWidth/2);
    		  point.y=10;
    	  } else if(calloutType==7){
    		  //bottom center
    		  point.x=(int)(STAGE_WIDTH/2-maxWidth/2);
    		  point.y=(int)(STAGE_HEIGHT-maxHeight);
    	  } else {
    		  //analyze which object is selected and where its position is.
    		  if (selectedID>0 && stripObjects.get(selectedID-1).getObjectType()==1){
    			  //castby
    			  point.x=stripObjects.get(selectedID-1).getX();
    			  if (position==0){
    				  point.x=(int) (stripObjects.get(selectedID-1).getX()-maxWidth+stripObjects.get(selectedID-1).getWidth());
    			  }
    			  point.y=(int) (stripObjects.get(selectedID-1).getY()-maxHeight+(5*scale+0.5f));
    		  } else {
    			  //default
    			  if (position==1){
    				  // With no person selected, position 1 goes to the top left and position 0 to
    				  // the top right, 20 pixels from the edge.
    				  point.x=20;
    				  point.y=0;
    			  } else {
    				  point.x=(int)(STAGE_WIDTH-20-calloutRectNew.width());
    				  point.y=0;
    			  }
    		  }
    	  }
      }
      float middleX = calloutRect.width()/2;
      float rightX = calloutRect.width();
      // The wedge arc spans from the middle of the bubble body down to 5 scaled units above the
      // bitmap bottom.
      float wedgeTop = calloutRectNew.height()/2 + bubbleExtraTopSpace;
      float wedgeBottom = calloutRect.height()-(5 * scale + 0.5f);
          
      // draw the outer marker, the stroke;
      if (calloutType==0 || calloutType==1 || calloutType==2 || calloutType==3 || calloutType==4 || calloutType==5){
    	  Path path = new Path();
          // A regular wedge is a 45-degree arc closed by a line to a point one wedgeWidth from the
          // centre. position 0 takes the arc's left side from 180 degrees, and position 1 takes
          // the right side from 315 degrees.
          if(calloutType!=4 && calloutType!=5){
        	  //regular wedge
              if(position==0){
            	  path.addArc(new RectF(middleX-wedgeWidth, wedgeTop, rightX, wedgeBottom), 180, 45);
            	  path.lineTo(middleX+wedgeWidth, wedgeBottom);
              } else {
            	  path.addArc(new RectF(0, wedgeTop, middleX+wedgeWidth, wedgeBottom), 315, 45);
            	  path.lineTo(middleX-wedgeWidth, wedgeBottom);
              }
              path.close();
    	      paint.setStrokeWidth(4);
    	      paint.setColor(Color.BLACK);
    	      paint.setStyle(Style.STROKE);
    	      textCanvas.drawPath(path, paint);
          }else{
              //thought balloon tail
              if(position==0){
            	  path.addArc(new RectF(middleX, textRect.height(), textRect.right, wedgeBottom), 110, 70);
              } else {
            	  path.addArc(new RectF(textRect.left, textRect.height(), middleX, wedgeBottom), 0, 70);
              }
    	      paint.setStrokeWidth(2);
    	      paint.setColor(Color.BLACK);
    	      paint.setStyle(Style.STROKE);
    	      textCanvas.drawPath(path, paint);
          }
      }
      //draw callout fill
      paint.setStrokeWidth(2);
      paint.setColor(Color.WHITE);
      paint.setStyle(Style.FILL);
      if(calloutType==0 || calloutType==1){
    	  textCanvas.drawRoundRect(calloutRectNew, 8*scale+0.5f, 8*scale+0.5f, paint);
      }else if(calloutType==2 || calloutType==3){
          textCanvas.drawOval(calloutRectNew, paint);
      }
      
      //draw callout stroke
      paint.setStrokeWidth(2);
      paint.setColor(Color.BLACK);
      paint.setStyle(Style.STROKE);
      if(calloutType==0 || calloutType==1){
    	  textCanvas.drawRoundRect(calloutRectNew, 8*scale+0.5f, 8*scale+0.5f, paint);
      }else if(calloutType==2 || calloutType==3){
          textCanvas.drawOval(calloutRectNew, paint);
      }

      //draw wedge to match stroke
      if (calloutType==0 || calloutType==1 || calloutType==2 || calloutType==3){
    	  //omit wedge for 4,5,6 and 7
		  paint.setStrokeWidth(2);
	      paint.setColor(Color.WHITE);
	      paint.setStyle(Style.FILL);
	      
	      Path pathFill = new Path( ); 
	      if(position==0){
	    	  pathFill.addArc(new RectF(middleX-wedgeWidth, wedgeTop, rightX, wedgeBottom), 180, 45);
	    	  pathFill.lineTo(middleX+wedgeWidth, wedgeBottom);
	      } else {
	    	  pathFill.addArc(new RectF(0, wedgeTop, middleX+wedgeWidth, wedgeBottom), 315, 45);
	    	  pathFill.lineTo(middleX-wedgeWidth, wedgeBottom);
	      }
	      pathFill.close();      
	      textCanvas.drawPath(pathFill, paint);  
      }
      
      //draw text
      paint.setColor(Color.BLACK);
      paint.setStyle(Style.FILL);
      drawTextInRect(textCanvas,paint,textRect,theText,true,calloutType);
      // before stays null for a new callout and holds the replaced piece when editing.
      StripObject n, before = null;
      if(whichObject==-1){
	      objectCount = objectCount+1;
	      n = new StripObject(this.context,textBitMap,calloutType,point,objectCount,4,1,theText, fontName,fontSize,0,100);
	      stripObjects.add(n);
      }else{
	      // the edited callout keeps the ID of its slot
	      n = new StripObject(this.context,textBitMap,calloutType,point,whichObject+1,4,1,theText, fontName,fontSize,0,100);
	      before = stripObjects.set(whichObject, n);
      }
      
   // push texts also to the undo stack
      try{
      	stripObjectsStack.push((StripObject)(before == null ? n : before).clone());
       } catch (CloneNotSupportedException e) {
    	   Log.e(TAG, "clone exception while adding speech bubble",e);
      }
      // A new callout is recorded as "add", so undo removes it by its ID; an edit keeps the
      // callout as it was, which undo writes back over its slot.
      commandStack.push(before == null ? "add" : "editCallout");

      
  }
/**
 * Scales a bitmap down, keeping its aspect ratio, unless it already fits.
 *
 * @param bitmap
 * @param newWidth
 * @param newHeight
 * @return
 */
  private Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
      // Returns the bitmap unchanged only if it is smaller in both dimensions; otherwise the
      // longer side is scaled to its limit and the other side follows. Example: 400 by 200 with
      // limits 100 by 100 gives ratio 0.25 and a 100 by 50 result.
      if(bitmap.getWidth() < newWidth && bitmap.getHeight() < newHeight)
          return bitmap;

      if(bitmap.getWidth() > bitmap.getHeight())
      {
          float ratio = (float) newWidth / bitmap.getWidth();
          newHeight = (int) (bitmap.getHeight() * ratio);
      }
      else
      {
          float ratio = (float) newHeight / bitmap.getHeight();
          newWidth = (int) (bitmap.getWidth() * ratio);
      }
      return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
  }
  private Bitmap flip(Bitmap d)
  {
    // Mirrors left to right: preScale(-1, 1) negates x, and createBitmap applies the matrix with
    // filtering.
    int w=d.getWidth();
    int h=d.getHeight();
    Matrix m = new Matrix();
    m.preScale(-1, 1);
    return Bitmap.createBitmap(d, 0, 0, w, h, m, true);
  }
  /**
   * Records a snapshot and a 'setAction' entry before changing the selected piece. With nothing
   * selected, get(-1) throws before anything is pushed, and the empty catch turns the call into a
   * no-op.
   */
  public void setAction(int action){
	  try{
		  stripObjectsStack.push((StripObject)stripObjects.get(selectedID-1).clone());
		  commandStack.push("setAction");
		  stripObjects.get(selectedID-1).setAction(action);
		  invalidate();
	  }catch(Exception e){
	  }
  }
  /**
   * Records 'setAction' as well; undo handles it like any non-structural command, writing the
   * snapshot back over its slot.
   */
  public void setAction2(int action){
	  try{
		  stripObjectsStack.push((StripObject)stripObjects.get(selectedID-1).clone());
		  commandStack.push("setAction");
		  stripObjects.get(selectedID-1).setAction2(action);
		  invalidate();
	  }catch(Exception e){
	  }
  }
  /**
   * Changes the selected piece's image without an undo entry; errors, including having no
   * selection, are swallowed.
   */
  public void setActionImage(Bitmap bm, String imageURL,String linkedImageURL,int overlayID){
	  try{
		  stripObjects.get(selectedID-1).setActionImage(bm,imageURL,linkedImageURL,overlayID);
	      invalidate();
	  }catch(Exception e){
	  }
  }
  /**
   * Mirrors the selected piece in place, again without an undo entry.
   */
  public void flip() {
	  try{
		  stripObjects.get(selectedID-1).flip();
	      invalidate();
	  }catch(Exception e){
	  }
   }
  /**
   * Falls back to 0 when nothing is selected.
   */
  public int getRotateValue(){
	  try{
		  return stripObjects.get(selectedID-1).getRotatevalue();
	  }catch(Exception e){
		  return 0;
	  }
  }
  /**
   * Falls back to 100 when nothing is selected, the same resize value new pieces are constructed
   * with.
   */
  public float getResizeValue(){
	  try{
		  return stripObjects.get(selectedID-1).getResizevalue();
	  }catch(Exception e){
		  return 100;
	  }
  }
  /**
   * Unlike the getters, this has no catch, so selectedID must be at least 1.
   */
  public void setRotateValue(int r){
	  stripObjects.get(selectedID-1).setRotatevalue(r);
  }
  public void setResizeValue(int p){
	  stripObjects.get(selectedID-1).setResizevalue(p);
  }
  /**
   * Moves the background at index 0 horizontally by a negated offset; l 40 sets its x to -40,
   * shifting it 40 pixels left.
   */
  public void moveX(int l) {
	  try{
	      stripObjects.get(0).setX(-l);
	      invalidate();
	  }catch(Exception e){
	  }
   }
  /**
   * Like resize, restore and startTransform, this records no undo entry.
   */
  public void rotate(int r) {
	  try{
	      stripObjects.get(selectedID-1).rotate(r);
	      invalidate();
	  }catch(Exception e){
	  }
   }
  public void resize(float widthPercent,float heightPercent) {
	  try{
	      stripObjects.get(selectedID-1).resize(widthPercent,heightPercent);
	      invalidate();
	  }catch(Exception e){
	  }
   }
  public void restore() {
	  try{
	      stripObjects.get(selectedID-1).restore();
	      invalidate();
	  }catch(Exception e){
	  }
   }
  public void startTransform() {
	  try{
      stripObjects.get(selectedID-1).startTransform();
	  }catch(Exception e){
	  }
  }
  /**
   * Swaps the pieces at indexes id-1 and id and rewrites their IDs so each stays index plus one;
   * id 3 swaps IDs 3 and 4. id must be below the list size. sendToBack, undo and redo call this.
   */
  public void sendToBackById(int id) {
		  StripObject so = stripObjects.get(id-1);
		  StripObject replace=stripObjects.get(id);
		  stripObjects.set(id-1,replace);
		  stripObjects.set(id,so);
		  so.setId(id+1);
		  replace.setId(id);
		  // The selection is cleared because the selected piece may have moved.
		  selectedID=0;
		  invalidate();
   }
   
   @Override
   public void bringToFront() {
	   // Moves the selected piece one step up the drawing order by swapping it with the next
	   // piece; the list must have a piece after it.
	   if(stripObjects.size()>selectedID){
		   try{
			   // The snapshot holds the piece's old ID. Undo swaps the pair back with
			   // sendToBackById at that ID and then writes the snapshot over that slot.
			   stripObjectsStack.push((StripObject)stripObjects.get(selectedID-1).clone());
			   commandStack.push("bringToFront");
		   } catch (CloneNotSupportedException e) {
			   Log.e(TAG, "bringToFront",e);
		   }
		   StripObject so = stripObjects.get(selectedID-1);
		   StripObject replace=stripObjects.get(selectedID);
		   stripObjects.set(selectedID-1,replace);
		   stripObjects.set(selectedID,so);
		   so.setId(selectedID+1);
		   replace.setId(selectedID);
		   // selectedID follows the piece to its new slot, so the piece stays selected.
		   selectedID++;
		   invalidate();
	   }
   }
   /**
    * Moves the selected piece down to just above the background at index 0 by swapping
    * neighbours, so the other pieces keep their order and each ID stays its index + 1. No undo
    * entry is recorded.
    */
   public void sendToBack() {
	   // Example: selectedID 5 runs ids 4, 3 and 2, and each swap moves the piece down one index,
	   // from 4 to 1.
	   for (int id = selectedID - 1; id > 1; id--)
		   sendToBackById(id);
	  }
  /**
   * Deletes the selected piece after recording it for undo; selectedID must be at least 1.
   */
  public void remove() {
	//push delete action into stack
	    try {
	      stripObjectsStack.push((StripObject)stripObjects.get(selectedID-1).clone());
	      commandStack.push("remove");
	    } catch (CloneNotSupportedException e) {
	        Log.e(TAG, "remove", e);
	    }
	  	
	  	//remove a person object
	    if (stripObjects.get(selectedID-1).getObjectType()==1){
	    	peopleCount[currentFrame]--;
	    }
	    objectCount--;
	    
	  //renumber following stripobjects
	    for(int i=selectedID;i<stripObjects.size();i++){
	    	StripObject o = stripObjects.get(i);
	    	o.setId(o.getID()-1);
	    }
	    stripObjects.remove(selectedID-1);
	    selectedID=0;
	    invalidate();
  }
  /**
   * Same removal as remove, but without an undo entry; undo and redo call it.
   */
  public void removeById(int id) {
	    if (stripObjects.get(id-1).getObjectType()==1){
	    	peopleCount[currentFrame]--;
	    }
	    objectCount--;
	  //renumber following stripobjects
	    for(int i=id;i<stripObjects.size();i++){
	    	StripObject o = stripObjects.get(i);
	    	o.setId(o.getID()-1);
	    }
	    stripObjects.remove(id-1);
	    selectedID=0;
	    invalidate();
  }
  /**
   * Requires a selection; with selectedID 0 it throws.
   */
  public StripObject getSelectedObject(){
	  return stripObjects.get(selectedID-1);
  }
  /**
   * Pops one command and its snapshot. For add and remove, the snapshot itself goes on the redo
   * stack; for other commands, a clone of the piece now in that slot goes there, so redo can bring
   * the current state back.
   */
  public boolean undo(){
	  if(commandStack.size()==0 )
		  return false;
	  String command = commandStack.pop();
	  Log.i(TAG, "undo command="+command);
	  StripObject object = stripObjectsStack.pop();
	  // redo re-adds or re-removes the piece itself, and puts back a copy of the current state
	  // otherwise
	  commandStackRedo.push(command);
	  try{
		  stripObjectsStackRedo.push(command.equals("add") || command.equals("addImageAtPos") || command.equals("remove") ? object : (StripObject)stripObjects.get(object.getID()-1).clone());
	  }catch(CloneNotSupportedException e){
		  Log.e(TAG, "error adding object to redo stack", e);
	  }
	  // An add is undone by removing the piece at the snapshot's ID, and a remove by reinserting
	  // the snapshot at that ID.
	  if (command.equals("add")|| command.equals("addImageAtPos")){
		  removeById(object.getID());
		  return true;
	  } else if(command.equals("remove")){
		  addStripObject(object);
		  return true;
	  } else if(command.equals("bringToFront")){
		  // bringToFront is undone by swapping back; it then falls through, so the snapshot also
		  // replaces the restored slot.
		  sendToBackById(object.getID());
	  }
	  
		  // Every other command (move, setAction, the background changes, editCallout) is undone
		  // by writing the snapshot over the slot its ID names. A 'move' pushed on a press
		  // restores the position the piece had before the drag.
		  stripObjects.set(object.getID()-1,object);
		  invalidate();
		  return true;
  }
  /**
   * Replays the latest undone command and pushes a matching entry back onto the undo stacks.
   */
  public boolean redo(){
	  if(commandStackRedo.size()==0 )
		  return false;
	  String command = commandStackRedo.pop();
	  Log.i(TAG, "redo command="+command);
	  StripObject object = stripObjectsStackRedo.pop();
	  commandStack.push(command);
	  try{
		  // If the snapshot's slot is past the end of the list, the snapshot itself is saved;
		  // otherwise a clone of what is there now is saved.
		  if ((object.getID()-1)>stripObjects.size()-1){
			  stripObjectsStack.push(object);
		  } else {
			  stripObjectsStack.push((StripObject)stripObjects.get(object.getID()-1).clone());
		  }
	  }catch(CloneNotSupportedException e){
		  Log.e(TAG, "error adding object to redo stack", e);
	  }
	  if (command.equals("add") || command.equals("addImageAtPos")){
		  addStripObject(object);
		  return true;
	  } else if(command.equals("remove")){
		  removeById(object.getID());
		  return true;
	  } else if(command.equals("bringToFront")){
		  // the same swap of the piece at the object's ID and the one after it
		  sendToBackById(object.getID());
		  return true;
	  }
	  //if the object does not exists, add it
	  if ((object.getID()-1)>stripObjects.size()-1){
		  addStripObject(object);
	  } else {
		  stripObjects.set(object.getID()-1,object);
		  invalidate();
	  }
	  return true;
  }
  /**
   * Paints pieces in list order, so the background at index 0 is at the bottom, and pieces without
   * a bitmap are skipped. The selected piece gets a translucent yellow fill and an orange outline
   * over it.
   */
  @Override protected void onDraw(Canvas canvas) {
    Paint paint1 = new Paint();
    paint1.setARGB(100, 255, 255, 130);
    Paint paint2 = new Paint();
    paint2.setARGB(255, 255, 105, 4);
    paint2.setAntiAlias(true);
    paint2.setStyle(Style.STROKE);
    paint2.setStrokeWidth(2);
    
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setAntiAlias(true);
    p.setFilterBitmap(true);
    p.setDither(true);
    StripObject so;
	for(Iterator<StripObject> i = stripObjects.iterator(); i.hasNext();) {
         so = i.next();
         if (so.getBitmap()!=null){
        	 canvas.drawBitmap(so.getBitmap(), so.getX(), so.getY(),p);
        	 // The highlight box is recomputed on each draw from the piece's current position and
        	 // size.
        	 if (so.getID()==selectedID){
	        	 highlightRect.set(so.getX(),so.getY(),so.getX()+so.getWidth(),so.getY()+so.getHeight());
	             canvas.drawRoundRect(highlightRect, 5, 5, paint1);
	             canvas.drawRoundRect(highlightRect, 5, 5, paint2);
        	 }
         }         
      }
  }
  /**
   * Handles press, drag and release. Any exception is swallowed and true is still returned, so the
   * view keeps getting the rest of the gesture.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
	try{
		int eventaction = event.getAction(); 
		int X = (int)event.getX(); 
		int Y = (int)event.getY();
	
		 switch (eventaction ) { 
		 
		 case MotionEvent.ACTION_DOWN:
			 Log.i(TAG,"ACTION_DOWN");
			 // Without a lock, a press clears the selection and picks the first piece in list
			 // order whose bounds strictly contain the point, which is the one drawn beneath the
			 // others; types 5, 9, 11 and 12 are skipped.
			 if (!selectLock){
			    selectedID=0;
			    selectedResourceID=0;
			    selectedObjectType=0;
			    selectedImageURL="";
			    selectedLinkedImage="";
				 for(Iterator<StripObject> i = stripObjects.iterator(); i.hasNext();) {
					 //select the first object that contains the touch point
			         StripObject n = i.next();
			         //skip backgrounds and other non-selectable object types
			         if (n.getObjectType()!= 5 && 
			        		 n.getObjectType()!= 9 &&
			        		 n.getObjectType()!= 11 && 
			        		 n.getObjectType()!= 12 ){
			            int centerX=n.getX()+(n.getWidth()/2);
			            int centerY=n.getY()+(n.getHeight()/2);
			            int dX=centerX-X;
			            int dY=centerY-Y;
				        double distCenterObject = Math.sqrt((dX*dX)+(dY*dY));
			          if (X>n.getX() 
			        		  && X <(n.getX()+n.getWidth()) 
			        		  && Y>n.getY() 
			        		  && Y <(n.getY()+n.getHeight()) 
			        		  ){
			         	  selectedID=n.getID();
			         	  selectedResourceID=n.getResourceID();
			         	  selectedObjectType=n.getObjectType();
			         	  selectedImageURL=n.getSpeechtext();
			         	  selectedLinkedImage=n.getFontname();
 			         	  Log.d(TAG,"onTouchEvent: selectedImageURL = '"+selectedImageURL+"'");
 			         	  Log.d(TAG,"onTouchEvent: selectedLinkedImage = '"+selectedLinkedImage+"'");
 			         	  Log.d(TAG,"onTouchEvent: X = '"+n.getX()+"'");
 			         	  Log.d(TAG,"onTouchEvent: Y = '"+n.getY()+"'");
 			         	  
			         	  // Example: a piece at (50, 80) pressed at (60, 100) gives offsets 10 and
			         	  // 20.
			         	  touchDeltaX=X-n.getX();
			         	  touchDeltaY=Y-n.getY();
			         	  // Each press on a piece records a 'move' entry holding its position
			         	  // before any drag, even if the piece is then not moved.
			         	  stripObjectsStack.push((StripObject)n.clone());
			         	  commandStack.push("move");
			         	  break;
			         }
			       }
			    }
			 } else {
         	  // With selectLock set, the locked piece is dragged wherever the press lands.
         	  StripObject n = stripObjects.get(selectedID-1);
	          touchDeltaX=X-n.getX();
	          touchDeltaY=Y-n.getY();
	          stripObjectsStack.push((StripObject)n.clone());
	          commandStack.push("move");
			 }
	         // The main toolbar shows only while something is selected; the resize, rotate and
	         // move toolbars are hidden on every press.
	         if (selectedID>0){
	        	 toolbar.setVisibility(View.VISIBLE);
	        	 toolbarResize.setVisibility(View.GONE);
	        	 toolbarRotate.setVisibility(View.GONE);
	        	 toolbarMove.setVisibility(View.GONE);
	         } else {
	        	 toolbar.setVisibility(View.GONE);
	        	 toolbarResize.setVisibility(View.GONE);
	        	 toolbarRotate.setVisibility(View.GONE);
	        	 toolbarMove.setVisibility(View.GONE);
	         }
	         break;
		 
		 case MotionEvent.ACTION_MOVE:
	         // Keeps the press offset: continuing the example, a drag to (200, 150) puts the piece
	         // at (190, 130).
	         if (selectedID>0){
	        	 StripObject n = stripObjects.get(selectedID-1);
		         n.setX(X-touchDeltaX);
		         n.setY(Y-touchDeltaY);
	         }
	         break;
		 
		 case MotionEvent.ACTION_UP: 
			 Log.i(TAG,"ACTION_UP");
			 break;
		 }
		// Redraws after every event type.
		invalidate();
		return true;
	} catch(Exception e){
		return true;
	}
  }
/**
 * Selects by list index, not by ID, and sets selectLock so later presses drag this piece until
 * releaseObject is called.
 */
public void selectObject(int index) {
		StripObject n = stripObjects.get(index);
        selectedID=n.getID();
        selectedResourceID=n.getResourceID();
        selectedObjectType=n.getObjectType();
        selectedImageURL=n.getSpeechtext();
        selectedLinkedImage=n.getFontname();
        selectLock=true;
   	 	toolbar.setVisibility(View.VISIBLE);
   	 	toolbarResize.setVisibility(View.GONE);
   	 	toolbarRotate.setVisibility(View.GONE);
   	 	toolbarMove.setVisibility(View.GONE);
		invalidate();
}
/**
 * Reverses selectObject: clears the selection, lifts the lock and hides all toolbars.
 */
public void releaseObject() {
        selectedID=0;
        selectedResourceID=0;
        selectedObjectType=0;
        selectedImageURL="";
        selectedLinkedImage="";
        selectLock=false;
		toolbar.setVisibility(View.GONE);
		toolbarResize.setVisibility(View.GONE);
		toolbarRotate.setVisibility(View.GONE);
		toolbarMove.setVisibility(View.GONE);
        
		invalidate();
}
public int getBackgroundResourceID() {
	return backgroundResourceID;
}
/**
 * Only stores the ID; unlike setBackground, it does not change the view's background.
 */
public void setBackgroundResourceID(int backgroundResourceID) {
	this.backgroundResourceID = backgroundResourceID;
}
}
