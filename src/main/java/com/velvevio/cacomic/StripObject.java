/*
 * Keeps one movable image piece of a comic strip: its bitmap, position, type, facing, rotation,
 * resize percent and speech text. Constructors decode a drawable, take a bitmap as given or scale
 * it. flip, rotate, resize, setAction and setActionImage store a new setting and call adjustImage,
 * which rebuilds img from a source image through one Matrix. Types 10 to 13 rebuild from
 * originalImg, others by decoding resourceID, which needs a Context. serialize and deserialize
 * carry the position, ids, shared counter, type, direction and a PNG of img through Java object
 * streams.
 */
package com.velvevio.cacomic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StripObject implements Serializable, Cloneable
{


    private int coordX = 0;
    private int coordY = 0;
    private int id;
    private int resourceID;
    // Shared by all pieces, so the constructors that number a piece from it give each its own id.
    private static int count = 1;
    /**
     * Types 10 to 13 are rebuilt from originalImg rather than from resourceID by adjustImage,
     * adjustImage2 and the full constructor; restore treats only type 10 that way.
     */
    private int objectType;
    /**
     * Only 0 mirrors the image horizontally; flip toggles between 0 and 1, and restore sets 1.
     */
    private int direction;
    private String speechtext;
    private String fontname;
    private float fontsize;
    /**
     * Rotation in degrees, applied after the mirror and before the resize.
     */
    private int rotatevalue;
    /**
     * Resize as a percentage of the source size, used for both axes; 100 means unchanged and 150
     * scales by 1.5.
     */
    private float resizevalue;
    private Bitmap img;
    private Context context;
    /**
     * Holds the last transform built by adjustImage, adjustImage2 or the scaling constructor;
     * getMatrix and setMatrix read and write it as text.
     */
    private Matrix mtx = new Matrix();
    private boolean deleted;
    /**
     * Untransformed copy kept as the source for types 10 to 13, so repeated edits start from the
     * plain image instead of one already rotated or scaled.
     */
    private Bitmap originalImg;

    /**
     * Leaves img and position unset and does not advance the shared counter, so id stays at its
     * default 0.
     */
    public StripObject(Context context)
    {
            speechtext="";
            fontname="";
            fontsize=0;
            rotatevalue=0;
            resizevalue=100;
            deleted = false;
            this.context=context;
    }


    public StripObject(Context context, int drawable)
    {
            speechtext="";
            fontname="";
            fontsize=0;
            rotatevalue=0;
            resizevalue=100;
            deleted = false;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps full colour and alpha in the decoded drawable.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            this.img = BitmapFactory.decodeResource(context.getResources(), drawable, options);
            this.context=context;
            id = count;
            count++;


    }

    public StripObject(Context context, Bitmap bmp, int drawable, Point coord, int id, int type, int dir, String speechtext, String fontname, float fontsize, int rotatevalue, float resizevalue)
    {
        this.rotatevalue=0;
        this.resizevalue=100;
        deleted = false;
        this.speechtext=speechtext;
        this.fontname=fontname;
        this.fontsize=fontsize;
        this.direction=dir;
        this.id = id;
        this.resourceID=drawable;
        this.context=context;
        // The counter still advances although the id is taken from the caller.
        count++;
        coordX = coord.x;
        coordY = coord.y;
        this.objectType = type;
        this.rotatevalue=rotatevalue;
        this.resizevalue=resizevalue;

        //save the original img
        if (bmp!=null)
            originalImg = bmp.copy(bmp.getConfig(),bmp.isMutable());

        // Types 10 to 13 are redrawn from originalImg using the saved flip, rotation and resize,
        // whatever their drawable id. Other types keep bmp as given. With no bitmap, adjustImage
        // decodes from the drawable, and does nothing if that is 0.
        if (bmp != null && (type==10 || type==11 || type==12 || type==13))
        {
            adjustImage();
        }
        else if (bmp != null){
            this.img = bmp;
        }
        else
            adjustImage();
    }

    public StripObject(Bitmap bmp)
    {
        speechtext="";
        fontname="";
        fontsize=0;
        rotatevalue=0;
        resizevalue=100;
        deleted = false;
        this.img = bmp;
        id = count;
        count++;
    }

    /**
     * scaleWidth and scaleHeight are percentages: with 50 and 200 a 400 by 300 bitmap becomes 200
     * by 600. When scaleToBottom is false they are ignored and bmp is kept as given.
     */
    public StripObject(Bitmap bmp, boolean scaleToBottom, float scaleWidth, float scaleHeight, int type)
    {
        speechtext="";
        fontname="";
        fontsize=0;
        rotatevalue=0;
        resizevalue=100;
        deleted = false;
        this.objectType = type;
        if (scaleToBottom)
        {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            mtx=new Matrix();
            mtx.postScale(scaleWidth/100, scaleHeight/100);
            this.img = Bitmap.createBitmap(bmp, 0, 0, width, height, mtx, true);
        }
        else
            this.img = bmp;
        id = count;
        count++;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares img, originalImg, mtx and context
     * with this piece and keeps the same id.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Writes seven ints in a fixed order, then img as lossless PNG bytes inside a
     * BitmapDataObject; readObject must read them in the same order. Speech text, font, rotation,
     * resize, the deleted flag and originalImg are not written, and img must be non-null here.
     */
    private void writeObject(ObjectOutputStream o)
            throws IOException {
        o.writeInt(this.coordX);
        o.writeInt(this.coordY);
        o.writeInt(this.id);
        o.writeInt(this.resourceID);
        // count is static, so this writes the counter shared by all pieces, not a per-piece value.
        o.writeInt(this.count);
        o.writeInt(this.objectType);
        o.writeInt(this.direction);


        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.PNG, 100, stream);

        BitmapDataObject bitmapDataObject = new BitmapDataObject();
        bitmapDataObject.imageByteArray = stream.toByteArray();
        o.writeObject(bitmapDataObject);
    }

    private void readObject(ObjectInputStream o)
            throws IOException, ClassNotFoundException
    {
        coordX = o.readInt();
        coordY = o.readInt();
        id = o.readInt();
        resourceID = o.readInt();
        // Restoring count sets the counter shared by every piece.
        count = o.readInt();
        objectType = o.readInt();
        direction = o.readInt();

        BitmapDataObject bitmapDataObject = (BitmapDataObject) o.readObject();
        // Only img is rebuilt; originalImg, context and the text and transform fields keep
        // whatever this instance already held.
        img = BitmapFactory.decodeByteArray(bitmapDataObject.imageByteArray, 0 ,bitmapDataObject.imageByteArray.length);


    }

    /**
     * Calls writeObject directly on a fresh ObjectOutputStream, so the bytes are the stream header
     * followed by the custom fields.
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        this.writeObject(o);
        return b.toByteArray();
    }

    // deserializes the byte array into this object
    public void deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream b = new ByteArrayInputStream(bytes);
        ObjectInputStream o = new ObjectInputStream(b);
        // The bytes must come from serialize, since readObject expects that header and field
        // order.
        this.readObject(o);
    }

    protected class BitmapDataObject implements Serializable
    {
        public byte[] imageByteArray;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Reapplies the stored flip, rotation and resize to the new source; for types other than 10 to
     * 13 that source is the decoded drawable. The position is kept.
     */
    public void setAction(int drawable)
    {
            this.resourceID=drawable;
            adjustImage();
    }

    /**
     * Like setAction, but through adjustImage2, which also moves the position up and left by half
     * the untransformed image size.
     */
    public void setAction2(int drawable)
    {
        this.resourceID=drawable;
        adjustImage2();
    }

    /**
     * bmp becomes the new untransformed source for types 10 to 13 before the stored transform is
     * reapplied.
     */
    public void setActionImage(Bitmap bmp, String text, String fontname, int drawable)
    {
            originalImg = bmp.copy(bmp.getConfig(), bmp.isMutable());
            this.img = bmp;
            this.speechtext=text;
            this.fontname=fontname;
            this.resourceID=drawable;
            adjustImage();
    }

    /**
     * Sets the type before adjustImage runs, so the source is chosen by the new type; the given
     * position is kept as is.
     */
    public void setImageAndType(Bitmap bmp, int objectType, String text,  int drawable, int coordX, int coordY)
    {
        originalImg = bmp.copy(bmp.getConfig(), bmp.isMutable());
        this.img = bmp;
        this.objectType = objectType;
        this.speechtext=text;
        this.resourceID=drawable;
        this.coordX = coordX;
        this.coordY = coordY;
        adjustImage();
    }

    public int getHeight()
    {
        return img.getHeight();
    }
    public int getWidth()
    {
        return img.getWidth();
    }
    public int getDirection()
    {
        return direction;
    }
    /**
     * Any direction other than 1 becomes 1, and 1 becomes 0; the image is then rebuilt.
     */
    public void flip() {

        if (direction==1)
            direction=0;
        else
            direction=1;
        adjustImage();
    }
    /**
     * Resets the stored transform to unflipped, unrotated and full size but does not call
     * adjustImage. The image comes back from originalImg for type 10, or from the drawable for
     * other types, and stays as it was when resourceID is 0.
     */
    public void restore() {
        if (objectType==10)
            img=originalImg.copy(originalImg.getConfig(), originalImg.isMutable());
        else
        if (resourceID!=0)
            img=BitmapFactory.decodeResource( context.getResources(), this.resourceID);
        direction=1;
        rotatevalue=0;
        resizevalue=100;
    }
    public void adjustImage()
    {
        // Runs when there is a drawable or when the type rebuilds from originalImg, otherwise img
        // is left untouched. Decoding the drawable needs context, set by a constructor or
        // setContext.
        if (resourceID!=0 || objectType==10||objectType==11||objectType==12 ||objectType==13) {
            if (objectType==10||objectType==11||objectType==12 ||objectType==13 ) {
                // With no originalImg, the current img is used as the source as it stands.
                if (originalImg!=null)
                    img=originalImg.copy(originalImg.getConfig(), originalImg.isMutable());
            }
            else
                this.img=BitmapFactory.decodeResource(context.getResources(), resourceID);

            if (this.img==null)
                return;

            int w = img.getWidth();
            int h = img.getHeight();
            // The matrix applies mirror, then rotation, then scale. For a 100 by 40 source with
            // direction 0, rotation 90 and resize 150, createBitmap returns the bounding box of
            // the result, 60 by 150.
            if (w > 0 && h > 0) {
                mtx = new Matrix();
                if (direction==0)
                    mtx.postScale(-1, 1);
                if (rotatevalue != 0)
                    mtx.postRotate(rotatevalue);
                if (resizevalue != 100)
                    mtx.postScale(resizevalue / 100f, resizevalue / 100f);
                img = Bitmap.createBitmap(img, 0, 0, w, h, mtx, true);
            }
        }


    }
    public void adjustImage2()
    {
        // Unlike adjustImage, returns at once when resourceID is 0, even for types 10 to 13.
        if (resourceID!=0) {
            if (objectType==10||objectType==11||objectType==12 ||objectType==13 ) {
                if (originalImg!=null)
                img=originalImg.copy(originalImg.getConfig(), originalImg.isMutable());
            }
            else
                this.img=BitmapFactory.decodeResource(context.getResources(), resourceID);
            if (this.img==null)
                return;
            int w = img.getWidth();
            int h = img.getHeight();
            if (w > 0 && h > 0) {
                mtx = new Matrix();
                if (direction==0)
                    mtx.postScale(-1, 1);
                if (rotatevalue != 0)
                    mtx.postRotate(rotatevalue);
                if (resizevalue != 100)
                    mtx.postScale(resizevalue / 100f, resizevalue / 100f);
                img = Bitmap.createBitmap(img, 0, 0, w, h, mtx, true);
                // w and h are the size before transforming, so this centres the untransformed
                // image on the old point: from (200, 300) with an 80 by 60 source the piece moves
                // to (160, 270).
                coordX = coordX - (w/2);
                coordY = coordY - (h/2);
            }
        }


    }

    public void rotate(int degree) {
        rotatevalue=degree;
        adjustImage();
    }

    /**
     * Only bSizeX is used; it is the percentage for both axes.
     */
    public void resize(float bSizeX, float bSizeY) {
        resizevalue=bSizeX;
        adjustImage();
    }

    public int getResourceID()
    {
        return resourceID;
    }

    public int getCount()
    {
        return count;
    }

    void setX(int coordX){
        this.coordX = coordX;
    }

    public int getX() {
        return coordX;
    }

    void setY(int coordY) {
        this.coordY = coordY;
    }

    public int getY() {
        return coordY;
    }

    public void startTransform() {
    }

    /**
     * Bounce directions kept between moveBall calls.
     */
    private boolean goRight = true, goDown = true;

    public int getID() {
        return this.id;
    }

    public int getObjectType() {
        return this.objectType;
    }

    public Bitmap getBitmap()
    {
        return img;
    }

    /**
     * Bounces within 0 to 270 horizontally and 0 to 400 vertically. The bounds are checked before
     * the step, so a piece can overshoot by up to one step: at x 268 with a step of 5 it moves to
     * 273, and the next call turns it back to 268.
     */
    public void moveBall(int x, int y) {

        if (coordX>270)
            goRight=false;
        if (coordX<0)
            goRight=true;
        if (coordY>400)
            goDown=false;
        if (coordY<0)
            goDown=true;
        if (goRight)
            coordX=coordX+x;
        else
            coordX=coordX-x;
        if (goDown)
            coordY=coordY+y;
        else
            coordY=coordY-y;
    }

    public int getCoordX() {
        return coordX;
    }

    public void setCoordX(int coordX) {
        this.coordX = coordX;
    }

    public int getCoordY() {
        return coordY;
    }

    public void setCoordY(int coordY) {
        this.coordY = coordY;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setResourceID(int resourceID) {
        this.resourceID = resourceID;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }


    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getSpeechtext()
    {
        return speechtext;
    }

    public void setSpeechtext(String speechtext)
    {
        this.speechtext=speechtext;
    }

    public String getFontname()
    {
        return fontname;
    }

    public void setFontname(String fontname) {
        this.fontname=fontname;
    }

    public float getFontsize() {return fontsize; }

    public void setFontsize(float fontsize) {this.fontsize=fontsize;}

    public int getRotatevalue()
    {
        return rotatevalue;
    }

    public void setRotatevalue(int rotatevalue)
    {
        this.rotatevalue=rotatevalue;
    }

    public float getResizevalue() {
        return resizevalue;
    }

    public void setResizevalue(int resizevalue)
    {
        this.resizevalue=resizevalue;
    }

    public String getMatrix()
    {
        // Nine values in Matrix.getValues order, each followed by a comma, so the text ends with a
        // trailing comma.
        float[] matrixState = new float[9];
        mtx.getValues(matrixState);

        String matrixDetails="";
        for (int ii=0; ii<9; ii++)
        {
            matrixDetails+= String.valueOf(matrixState[ii])+",";
        }
        return matrixDetails;
    }

    public void setMatrix(String matrixDetails)
    {
        // An empty string leaves the matrix unchanged. Fewer than nine parts throw
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException; split
        // drops the trailing empty part of getMatrix output.
        if (matrixDetails.equals(""))
            return;
        float[] matrixState = new float[9];

        String[] coord = matrixDetails.split(",");
        for (int ii=0; ii<9; ii++)
        {
            matrixState[ii]=Float.parseFloat(coord[ii]) ;
        }
        // Only mtx changes, not img, and the next adjustImage or adjustImage2 call replaces mtx
        // with a freshly built matrix.
        mtx.setValues(matrixState);
    }

    /**
     * Marks the piece deleted without clearing its image or position.
     */
    public void setDeleted(boolean d)
    {
        deleted = d;
    }

    public boolean getDeleted()
    {
        return deleted;
    }
}
