/*
 * Lays out exam questions on A4-sized pages in points and renders them for an on-screen preview or
 * a PDF file. The constructor groups the ordered questions by subject and gives each group its own
 * pages. Each question goes on the group's last page, or on a new page if it does not fit there,
 * and answer-key pages are appended when requested. A page holds column zones that fill top-down
 * through a shared cursor. Drawing decodes photos again through a two-entry bitmap cache, so
 * close() must run once rendering is finished.
 */
package tr.peltavex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Paper implements AutoCloseable {
    /**
     * A4 in PostScript points; every layout coordinate below is in this space.
     */
    static final float W=595.28f,H=841.89f;
    final MainActivity app; final ArrayList<JSONObject> sourceQuestions=new ArrayList<>();
    final ArrayList<JSONObject> orderedQuestions=new ArrayList<>();
    final ArrayList<Page> pages=new ArrayList<>(); final LinkedHashMap<String,Bitmap> images=new LinkedHashMap<>();
    final int mode; final int split; final String documentTitle; final boolean answerKey;
    /**
     * r is the zone's fixed area; y is the fill cursor, which starts at the top and moves down as
     * items are placed.
     */
    static class Zone{RectF r;float y; Zone(float l,float t,float w,float h){r=new RectF(l,t,l+w,t+h);y=t;}}
    /**
     * box is where the item sits on the page. factor and vertical are the horizontal and vertical
     * scales that draw applies to the unscaled flow. number is the 1-based position across the
     * whole document.
     */
    static class Item{JSONObject question;RectF box;ArrayList<Piece> flow;float factor,vertical;int number;}
    /**
     * Coordinates are in the item's unscaled space. An image piece sets source (a crop of the
     * photo) and a text piece sets text; draw checks text first.
     */
    static class Piece{float x,y,width,height;Rect source;StaticLayout text;}
    /**
     * activeZone is the first zone place still tries. keyStart at zero or above marks an
     * answer-key page and gives the index of its first question.
     */
    static class Page{String subject;int activeZone=0;int keyStart=-1;ArrayList<Zone>zones=new ArrayList<>();ArrayList<Item>items=new ArrayList<>();}

    Paper(MainActivity a,List<JSONObject>questions,int mode,int split)throws Exception{this(a,questions,mode,split,"NetDefteri",false);}
    Paper(MainActivity a,List<JSONObject>questions,int mode,int split,String title,boolean answerKey)throws Exception{
        app=a;this.mode=mode;this.split=split;
        documentTitle=title;this.answerKey=answerKey;
        sourceQuestions.addAll(ExamRules.ordered(questions,q->q.optString("subject")));
        LinkedHashMap<String,ArrayList<JSONObject>>groups=new LinkedHashMap<>();
        for(JSONObject q:sourceQuestions){String s=q.optString("subject");groups.computeIfAbsent(s,x->new ArrayList<>()).add(q);}
        int number=0;
        for(Map.Entry<String,ArrayList<JSONObject>>g:groups.entrySet()){ArrayList<Page>own=new ArrayList<>();
            // number runs across all subjects. The last page of the group is tried first; a page
            // that fails gets a fresh page, and there placement is forced so the question always
            // lands. Pages are never shared between subjects.
            for(JSONObject q:g.getValue()){number++;orderedQuestions.add(q);boolean ok=!own.isEmpty()&&place(own.get(own.size()-1),q,number,false);
                if(!ok){Page np=newPage(g.getKey());own.add(np);pages.add(np);place(np,q,number,true);}}
        }
        // Each key page lists 48 answers, so keyStart steps by 48.
        if(this.answerKey)for(int page=0;page<ExamRules.keyPages(orderedQuestions.size());page++){Page key=new Page();key.subject="Cevap anahtarı";key.keyStart=page*48;pages.add(key);}
    }

    /** Decoded photos are cached; the oldest is recycled once two are held. */
    Bitmap image(JSONObject q)throws Exception{String id=q.optString("id");if(!images.containsKey(id)){Bitmap b=BitmapFactory.decodeFile(app.imageFile(q).getPath());if(b==null)throw new IOException("Soru fotoğrafı bulunamadı.");if(images.size()>=2){String old=images.keySet().iterator().next();images.remove(old).recycle();}images.put(id,b);}return images.get(id);}

    /**
     * Modes 0 and 1 use one region from y 85 to 796.89, with two columns and one column
     * respectively. Other modes split the height at split percent: for split 50, upper is 355.945,
     * the top region runs from 85 with height 346.945, and the lower region starts at 449.945.
     * That leaves an 18-point gap, and the lower region still ends at 796.89.
     */
    Page newPage(String subject){Page p=new Page();p.subject=subject;float left=34,width=527.28f;
        if(mode<2)addZones(p,left,85,width,711.89f,mode==1?1:2,18);
        else{float upper=split*711.89f/100f;addZones(p,left,85,width,upper-9,mode==2?1:2,18);
            addZones(p,left,upper+85+9,width,711.89f-upper-9,mode==2?2:1,18);}
        return p;}
    /**
     * Gaps come out of the width first. Two columns of 527.28 with gap 18 give 254.64 each, and
     * the second starts at 306.64.
     */
    void addZones(Page p,float left,float top,float w,float h,int cols,float g){float cw=(w-g*(cols-1))/cols;for(int i=0;i<cols;i++)p.zones.add(new Zone(left+i*(cw+g),top,cw,h));}

    ArrayList<Piece>flow(JSONObject q,float width)throws Exception{ArrayList<Piece>out=new ArrayList<>();JSONArray blocks=q.optJSONArray("blocks");Bitmap source=image(q);
        // Without the clean flag or blocks, the whole photo becomes one piece at full width with
        // its aspect ratio kept.
        if(!q.optBoolean("clean")||blocks==null||blocks.length()==0){Piece p=new Piece();p.source=new Rect(0,0,source.getWidth(),source.getHeight());p.width=width;p.height=width*source.getHeight()/source.getWidth();out.add(p);return out;}
        TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);paint.setColor(Color.BLACK);paint.setTextSize(11);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));float y=0;
        for(int i=0;i<blocks.length();i++){JSONObject b=blocks.getJSONObject(i);Piece p=new Piece();
            boolean positioned=b.optBoolean("positioned");
            // Percent values are taken relative to width. boxWidth is clamped to 10–100, and left
            // is clamped so the box stays inside the width.
            float box=positioned?(float)Math.max(10,Math.min(100,b.optDouble("boxWidth",100)))*width/100:width;
            p.x=positioned?(float)Math.max(0,Math.min(100-Math.max(10,b.optDouble("boxWidth",100)),b.optDouble("left",0)))*width/100:0;
            // top is also a percent of width, capped at 400. Unpositioned blocks stack at the
            // running y.
            p.y=positioned?(float)Math.max(0,Math.min(400,b.optDouble("top",0)))*width/100:y;
            // The crop must lie inside the photo, and the long casts keep x+w from overflowing.
            // The image takes percent (15–100, default 75) of its box and is centered: box 254.64
            // at 75 gives width 190.98 and a 31.83 offset.
            if(b.optString("kind").equals("image")){int x=b.optInt("x"),sy=b.optInt("y"),w=b.optInt("w"),h=b.optInt("h");if(x<0||sy<0||w<=0||h<=0||(long)x+w>source.getWidth()||(long)sy+h>source.getHeight())throw new IOException("Şekil sınırları geçersiz.");p.source=new Rect(x,sy,x+w,sy+h);p.width=Math.max(15,Math.min(100,b.optInt("percent",75)))*box/100f;p.height=p.width*h/w*factor(b,"heightPercent");p.x+=(box-p.width)/2f;}
            else{String text=b.optString("text");p.text=StaticLayout.Builder.obtain(text,0,text.length(),paint,Math.max(1,(int)box)).setIncludePad(false).setLineSpacing(2f,1.2f).build();p.width=box;p.height=p.text.getHeight();}
            // The next unpositioned block starts 8 below the lowest piece so far, including
            // positioned ones.
            out.add(p);y=Math.max(y,p.y+p.height+8);}
        return out;}
    /**
     * The 20 matches the number header offset used in draw, and 8 is bottom padding; an empty flow
     * still takes 20.
     */
    float height(ArrayList<Piece>flow){float h=20;for(Piece p:flow)h=Math.max(h,p.y+20+p.height+8);return h;}
    /** Percent value as a scale factor; values outside 10–200 count as 100. */
    static float factor(JSONObject q,String key){double value=q.optDouble(key,100);return Double.isFinite(value)&&value>=10&&value<=200?(float)value/100:1f;}
    boolean place(Page p,JSONObject q,int number,boolean force)throws Exception{
        // The flow is rebuilt for each zone's width. scale keeps the box no wider than the zone:
        // widthPercent 150 gives scale 0.667, factor 1.0 and vertical 1.0.
        for(int z=p.activeZone;z<p.zones.size();z++){Zone zone=p.zones.get(z);ArrayList<Piece>flow=flow(q,zone.r.width());float widthFactor=factor(q,"widthPercent");float verticalFactor=factor(q,"heightPercent");float scale=Math.min(1f,1f/widthFactor);float size=height(flow)*verticalFactor*scale;
            // Setting activeZone to z stops earlier zones on this page from being tried again, and
            // items are kept 22 apart.
            if(size<=zone.r.bottom-zone.y){Item item=new Item();item.question=q;item.box=new RectF(zone.r.left,zone.y,zone.r.left+zone.r.width()*widthFactor*scale,zone.y+size);item.flow=flow;item.factor=widthFactor*scale;item.vertical=verticalFactor*scale;item.number=number;p.items.add(item);p.activeZone=z;zone.y+=size+22;return true;}}
        // On a forced placement the item is also shrunk to fit the full zone height. A base of
        // 1000 in a 711.89 zone gives scale 0.712. The zone is then marked full.
        if(!force)return false;Zone zone=p.zones.get(0);ArrayList<Piece>flow=flow(q,zone.r.width());float base=height(flow);Item item=new Item();item.question=q;item.flow=flow;float widthFactor=factor(q,"widthPercent");float verticalFactor=factor(q,"heightPercent");float scale=Math.min(Math.min(1f,1f/widthFactor),zone.r.height()/(base*verticalFactor));item.factor=widthFactor*scale;item.vertical=verticalFactor*scale;item.box=new RectF(zone.r.left,zone.y,zone.r.left+zone.r.width()*item.factor,zone.y+base*item.vertical);item.number=number;p.items.add(item);zone.y=zone.r.bottom;return true;}

    void draw(Canvas c,int pageNo)throws Exception{c.drawColor(Color.WHITE);Page p=pages.get(pageNo);Paint pt=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        // The title shrinks to fit the page width; the subject is drawn below it.
        pt.setColor(Color.rgb(23,48,64));pt.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));pt.setTextSize(19);drawFit(c,documentTitle,34,39,527.28f,19,pt);pt.setTextSize(12);pt.setTypeface(Typeface.DEFAULT);c.drawText(p.subject,34,60,pt);
        pt.setColor(Color.LTGRAY);c.drawLine(34,70,561.28f,70,pt);pt.setColor(Color.BLACK);
        // Entries run down two columns of 24, 27 points apart. Index 30 on the first key page goes
        // to column 1, row 6, at x 304 and y 275. An empty answer shows a dash.
        if(p.keyStart>=0){pt.setTextSize(10);c.drawText("— : Doğru cevap girilmedi",34,88,pt);for(int index=p.keyStart;index<Math.min(p.keyStart+48,orderedQuestions.size());index++){int local=index-p.keyStart;float x=34+(local/24)*270;float y=113+(local%24)*27;JSONObject q=orderedQuestions.get(index);String answer=q.optString("answer");pt.setTypeface(Typeface.DEFAULT_BOLD);pt.setTextSize(12);c.drawText((index+1)+".  "+(answer.isEmpty()?"—":answer),x,y,pt);pt.setTypeface(Typeface.DEFAULT);drawFit(c,q.optString("subject"),x+53,y,200,9,pt);}}
        // Each item is drawn in its own unscaled space. Pieces are shifted 20 down, under the
        // number, to match height().
        for(Item item:p.items){c.save();c.translate(item.box.left,item.box.top);c.scale(item.factor,item.vertical);
            pt.setTextSize(11);pt.setTypeface(Typeface.DEFAULT_BOLD);c.drawText(item.number+".",0,12,pt);
            Bitmap source=image(item.question);for(Piece piece:item.flow){if(piece.text!=null){c.save();c.translate(piece.x,piece.y+20);piece.text.draw(c);c.restore();continue;}float drawY=piece.y+20;c.drawBitmap(source,piece.source,new RectF(piece.x,drawY,piece.x+piece.width,drawY+piece.height),new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));}
            c.restore();}
        // The page total counts answer-key pages too.
        pt.setTextSize(9);pt.setTypeface(Typeface.DEFAULT);pt.setColor(Color.GRAY);c.drawText((pageNo+1)+" / "+pages.size(),530.28f,816.89f,pt);}

    /**
     * The text size is scaled in proportion: text 600 wide at size 19 with 527.28 available is
     * drawn at about 16.7.
     */
    void drawFit(Canvas c,String text,float x,float y,float width,float size,Paint p){p.setTextSize(size);float w=p.measureText(text);if(w>width)p.setTextSize(size*width/w);c.drawText(text,x,y,p);}
    /**
     * The margin is converted from millimetres to points, so 10 mm gives about 28.35. The page is
     * fitted into the inset area, multiplied by scalePercent and centered, and drawing is clipped
     * to the target.
     */
    void drawOutput(Canvas c,int pageNo,RectF target,float marginMm,float scalePercent)throws Exception{float safe=marginMm*72/25.4f;RectF area=new RectF(target);area.inset(safe,safe);if(area.width()<=0||area.height()<=0)throw new IOException("Yazdırılabilir alan yok.");float scale=Math.min(area.width()/W,area.height()/H)*scalePercent/100f;c.save();c.clipRect(target);c.translate(area.left+(area.width()-W*scale)/2,area.top+(area.height()-H*scale)/2);c.scale(scale,scale);draw(c,pageNo);c.restore();}

    /**
     * No margin and 100 percent scale, over the page selection PrintChoice returns for these
     * arguments.
     */
    File pdf()throws Exception{return pdf(PrintChoice.pages("",pages.size(),0,false),0,100);}
    /**
     * Output pages are numbered in order regardless of which source pages were chosen. The
     * document is closed in finally even if drawing or writing throws.
     */
    File pdf(ArrayList<Integer>selected,float marginMm,float scalePercent)throws Exception{File directory=new File(app.getFilesDir(),"share");directory.mkdirs();File out=new File(directory,"test-"+System.currentTimeMillis()+".pdf");PdfDocument pdf=new PdfDocument();try{for(int output=0;output<selected.size();output++){int pageNo=selected.get(output);PdfDocument.Page outputPage=pdf.startPage(new PdfDocument.PageInfo.Builder(595,842,output+1).create());drawOutput(outputPage.getCanvas(),pageNo,new RectF(0,0,595,842),marginMm,scalePercent);pdf.finishPage(outputPage);}try(FileOutputStream stream=new FileOutputStream(out)){pdf.writeTo(stream);}}finally{pdf.close();}return out;}
    /**
     * The cache is emptied, so a later draw decodes photos again.
     */
    @Override public void close(){for(Bitmap b:images.values())b.recycle();images.clear();}

    /**
     * zoom ranges from 1 to 5; px and py are pan offsets in view pixels. page, printMargin and
     * printScale are set from outside to match the print settings.
     */
    class PageView extends View{float zoom=1,px=0,py=0,lastX,lastY; final ScaleGestureDetector detector; int page; float printMargin=0,printScale=100;
        /**
         * Returning to zoom 1 also clears the pan, which recenters the page.
         */
        PageView(Context c){super(c);detector=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){@Override public boolean onScale(ScaleGestureDetector d){zoom=Math.max(1,Math.min(5,zoom*d.getScaleFactor()));if(zoom==1){px=0;py=0;}invalidate();return true;}});
        }
        /**
         * The page is drawn through drawOutput, so the preview shows the same margin and scale as
         * the PDF. A rendering error is shown as text instead of being thrown out of onDraw.
         */
        @Override protected void onDraw(Canvas canvas){canvas.drawColor(Color.LTGRAY);float scale=Math.min(getWidth()/W,getHeight()/H)*zoom;canvas.save();canvas.translate((getWidth()-scale*W)/2+px,(getHeight()-scale*H)/2+py);canvas.scale(scale,scale);try{drawOutput(canvas,page,new RectF(0,0,W,H),printMargin,printScale);}catch(Exception error){Paint paint=new Paint();paint.setTextSize(16);canvas.drawText("Önizleme: "+error.getMessage(),10,30,paint);}canvas.restore();}
        /**
         * Panning needs one finger, no pinch in progress and zoom above 1; a lifted finger hands
         * lastX and lastY to the one that stays; other events return before they are updated.
         */
        @Override public boolean onTouchEvent(MotionEvent e){getParent().requestDisallowInterceptTouchEvent(true);detector.onTouchEvent(e);switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN -> {}case MotionEvent.ACTION_POINTER_UP -> {int i=e.getActionIndex()==0?1:0;lastX=e.getX(i);lastY=e.getY(i);return true;}case MotionEvent.ACTION_MOVE -> {if(e.getPointerCount()==1&&!detector.isInProgress()&&zoom>1){px+=e.getX()-lastX;py+=e.getY()-lastY;invalidate();}}default -> {return true;}}lastX=e.getX();lastY=e.getY();return true;}}
}
