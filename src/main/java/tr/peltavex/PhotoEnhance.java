/*
 * Lets the user whiten the paper background of one question photo and optionally sharpen it, while
 * any rectangles they frame keep their source pixels. show must run first: it checks free memory,
 * decodes the bitmap, restores saved rectangles and builds the controls. Each change to a checkbox
 * or to the rectangle list calls refresh, which runs PhotoEnhanceCore on a worker thread and swaps
 * the result into preview, with busy and state locking the controls meanwhile. save writes preview
 * as a PNG and rewrites q, and any dismissal recycles both bitmaps and runs done.
 */
package tr.peltavex;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhotoEnhance {
	/**
	 * q is the question's JSON record, and save changes it in place; done runs after every
	 * dismissal, saved or not.
	 */
	final MainActivity app; final JSONObject q; final Runnable done;
	/**
	 * preview is null until the first refresh succeeds, and again after one fails.
	 */
	Bitmap original,
			preview;
	ImageView image;
	CheckBox white,
			sharp,
			compare;
	AlertDialog dialog;
	TextView note,
			count;
	Button protect,
			clear;
	/**
	 * Rectangles as {left, top, right, bottom}, right and bottom exclusive. They are only changed
	 * while not busy, so the worker's snapshot stays consistent.
	 */
	final ArrayList<int[]> regions = new ArrayList<>();
	boolean busy;

	public PhotoEnhance(MainActivity app,JSONObject q,Runnable done){
		this.app=app;
		this.q=q;
		this.done=done;
	}

	public void show()throws Exception{
		File f=app.imageFile(q);
		final BitmapFactory.Options bounds=new BitmapFactory.Options();
		bounds.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(f.getPath(),bounds);
		// Free heap must cover the full-resolution pixel buffers with a generous margin
		long memory=Runtime.getRuntime().maxMemory()-(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());
		// A width of zero or less means the file did not decode as an image. Dividing by 32
		// reserves 32 bytes per pixel: a 4000 by 3000 photo needs about 384 MB free.
		if(bounds.outWidth<=0||(long)bounds.outWidth*bounds.outHeight>memory/32) throw
				new IOException("Tam çözünürlükte temizleme için bellek yetmiyor. Soruyu daha dar kırpın; mevcut fotoğraf korunur.");
		// Protected regions are only valid for the image they were saved with
		if(q.optString("photoProtectedOutput").equals(q.optString("file"))) {
			JSONArray saved = q.optJSONArray("photoProtectedRegions");
			if (saved != null) for (int i = 0; i < saved.length(); i++) {
				JSONArray r = saved.getJSONArray(i);
				regions.add(new int[]{r.getInt(0),r.getInt(1),r.getInt(2),r.getInt(3)});
			}
		}
		original=BitmapFactory.decodeFile(f.getPath());
		if(original==null) throw new IOException("Fotoğraf açılamadı.");
		LinearLayout root=app.column();
		root.addView(app.label("Beyaz zemin ve netleştirme",22));
		root.addView(note=app.label("Önce Resim alanını koru ile her resim, grafik ve şekli çerçeveleyin. Korunan alanlar renkli veya siyah-beyaz fark etmeksizin aynen kalır; beyazlatma ve netleştirme uygulanmaz. Tam çözünürlük ve kayıpsız PNG korunur.",14));
		image=new ImageView(app);image.setAdjustViewBounds(true);image.setScaleType(ImageView.ScaleType.FIT_CENTER);root.addView(image,new LinearLayout.LayoutParams(-1,app.dp(280)));image.setImageBitmap(original);
		white=new CheckBox(app);white.setText("Kâğıt zeminini beyazlat");white.setChecked(true);root.addView(white);
		sharp=new CheckBox(app);sharp.setText("Korunan alan dışında netleştir");sharp.setChecked(false);root.addView(sharp);
		compare=new CheckBox(app);compare.setText("Orijinali göster");root.addView(compare);
		root.addView(count=app.label("Korunan görsel: "+regions.size(),14));
		protect=app.button(root,"Resim alanını koru",()->{if(busy)return;QuestionFrameView picker=new QuestionFrameView(app,original);
			// Picks are rounded outward, and picks under 2 units wide or tall are dropped without
			// a message.
			new AlertDialog.Builder(app).setTitle("Resmin tamamını çerçeveleyin").setView(picker).setNegativeButton("Vazgeç",null).setPositiveButton("Bu alanı koru",(d,w)->{RectF c=picker.pick;if(c.width()<2||c.height()<2)return;regions.add(new int[]{(int)Math.floor(c.left),(int)Math.floor(c.top),(int)Math.ceil(c.right),(int)Math.ceil(c.bottom)});count.setText("Korunan görsel: "+regions.size());refresh();}).show().getWindow().setLayout(-1,app.dp(550));});
		clear=app.button(root,"Son korumayı kaldır",()->{if(busy||regions.isEmpty())return;regions.remove(regions.size()-1);count.setText("Korunan görsel: "+regions.size());refresh();});
		app.button(root,"Yakınlaştırarak incele",()->{
			// Not while busy: the worker recycles the preview that the viewer would draw.
			if(busy)return;
			Bitmap shown = compare.isChecked() || preview == null ? original : preview;
			QuestionFrameView viewer = new QuestionFrameView(app, shown);
			viewer.inspectOnly = true;
			new AlertDialog.Builder(app).setTitle("İki parmakla yakınlaştırın").setView(viewer).setPositiveButton("Kapat", null).show().getWindow().setLayout(-1, app.dp(550));
		});
		ScrollView scroll=new ScrollView(app);scroll.addView(root);
		// The positive button gets its real listener after show, because getButton returns null
		// before that; a listener set that way keeps the dialog open unless save dismisses it.
		dialog=new AlertDialog.Builder(app).setView(scroll).setNegativeButton("Orijinalle devam et",null).setPositiveButton("Uygula",null).create();
		// Cancel, the negative button and save all end here, and the bitmaps are recycled only
		// after the image view has let go of them.
		dialog.setOnDismissListener(d->{
			image.setImageDrawable(null);
			original.recycle();
			if(preview!=null) preview.recycle();
			done.run();
		});
		dialog.show();dialog.getWindow().setLayout(-1,-1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->app.safe(this::save));
		white.setOnCheckedChangeListener((button,checked)->refresh());sharp.setOnCheckedChangeListener((button,checked)->refresh());compare.setOnCheckedChangeListener((button,checked)->image.setImageBitmap(checked?original:preview!=null?preview:original));refresh();
	}

	void state(boolean b){
		// Apply stays disabled until a preview exists. The compare checkbox stays enabled.
		busy=b;white.setEnabled(!b);protect.setEnabled(!b);clear.setEnabled(!b);sharp.setEnabled(!b);dialog.setCancelable(!b);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!b&&preview!=null);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!b);
	}

	void refresh(){
		if(busy)return;state(true);final boolean whiten=white.isChecked(),sharpen=sharp.isChecked();
		new Thread(()->{
			// The old preview is recycled only after the view shows the new one. On an exception
			// or out-of-memory error, the original is shown and preview is cleared, which keeps
			// Apply disabled.
			try{int width=original.getWidth(),height=original.getHeight();int[] pixels=new int[width*height];original.getPixels(pixels,0,width,0,0,width,height);Bitmap b=Bitmap.createBitmap(PhotoEnhanceCore.protectedProcess(pixels,width,height,whiten,sharpen,regions.toArray(new int[0][])),width,height,Bitmap.Config.ARGB_8888);app.runOnUiThread(()->{Bitmap old=preview;preview=b;image.setImageBitmap(compare.isChecked()?original:preview);if(old!=null)old.recycle();state(false);});}
			catch(Exception|OutOfMemoryError e){app.runOnUiThread(()->{image.setImageBitmap(original);if(preview!=null){preview.recycle();preview=null;}state(false);note.setText("Temizleme için bellek yetmedi veya fotoğraf okunamadı. Orijinalle devam edebilirsiniz.");});}
		},"PhotoCleanup").start();
	}

	void save()throws Exception{
		if(busy||preview==null)return;
		File out=new File(app.getFilesDir(),UUID.randomUUID().toString().replace("-","")+".png");
		try{
			try(FileOutputStream o=new FileOutputStream(out)){if(!preview.compress(Bitmap.CompressFormat.PNG,100,o))throw new IOException("Kaydedilemedi.");}
			// photoOriginal is set only on the first save, so repeated enhancement still points to
			// the first source.
			if(!q.has("photoOriginal"))q.put("photoOriginal",q.getString("file"));
			q.put("file",out.getName());
			JSONArray protectedRegions=new JSONArray();
			for(int[] r:regions){JSONArray one=new JSONArray();for(int n:r)one.put(n);protectedRegions.put(one);}
			q.put("photoProtectedRegions",protectedRegions);
			// This ties the rectangles to the new file; show reloads them only while file still
			// matches it.
			q.put("photoProtectedOutput",out.getName());
			dialog.dismiss();
		}
		catch(Exception e){out.delete();throw e;}
	}
}
