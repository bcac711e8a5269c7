/*
 * Cleans a photographed page stored as packed ARGB ints. process whitens near-gray pixels against
 * a paper level estimated per 128-pixel tile and can sharpen them; pixels whose channels spread
 * more than 60 are left unchanged, and alpha is kept. protectedProcess runs process, then copies
 * source pixels back into each rectangle.
 */
package tr.peltavex;

public final class PhotoEnhanceCore {
	static int clamp(double v){return (int)Math.max(0,Math.min(255,Math.round(v)));}

	public static int[] process(int[] src,int w,int h,boolean whiteBackground,boolean sharpen){
		int[] out=src.clone();final int cell=128;
		int tx=(w+cell-1)/cell,ty=(h+cell-1)/cell;
		// Per-tile paper level for each channel, estimated from near-gray pixels
		double[] level=new double[tx*ty*3];
		for(int y=0;y<ty;y++)for(int x=0;x<tx;x++)for(int c=0;c<3;c++){
			int[] hist=new int[256];int n=0;
			for(int py=y*cell;py<Math.min(h,(y+1)*cell);py+=2) for(int px=x*cell;px<Math.min(w,(x+1)*cell);px+=2){
				int p=src[py*w+px];int r=channel(p,0),g=channel(p,1),b=channel(p,2);
				if(Math.max(r,Math.max(g,b))-Math.min(r,Math.min(g,b))<=60){hist[channel(p,c)]++;n++;}
			}
			// The level is the 90th percentile of the sampled values, at least 120; a tile with no
			// gray samples uses 255.
			int acc=0,value=255;for(int i=0;i<255;i++){acc+=hist[i];if(acc>=n*.9){value=i;break;}}
			level[(y*tx+x)*3+c]=n==0?255:Math.max(120,value);
		}
		if(whiteBackground)for(int y=0;y<h;y++)for(int x=0;x<w;x++){
			int i=y*w+x;int p=src[i],r=channel(p,0),g=channel(p,1),b=channel(p,2);
			if(Math.max(r,Math.max(g,b))-Math.min(r,Math.min(g,b))>60)continue;
			// Bilinear interpolation of the tile levels around this pixel
			double gx=Math.max(0,Math.min(tx-1,(x+.5)/cell-.5)),gy=Math.max(0,Math.min(ty-1,(y+.5)/cell-.5));
			int x0=(int)gx,y0=(int)gy,x1=Math.min(tx-1,x0+1),y1=Math.min(ty-1,y0+1);double fx=gx-x0,fy=gy-y0;int np=p&0xff000000;
			for(int c=0;c<3;c++){
				double v=((level[(y0*tx+x0)*3+c]*(1-fx)+level[(y0*tx+x1)*3+c]*fx)*(1-fy)+(level[(y1*tx+x0)*3+c]*(1-fx)+level[(y1*tx+x1)*3+c]*fx)*fy);
				// Dividing by the local level maps paper to about 255. Results of 244 or more
				// become pure white, and the rest are stretched by 255/244: with a level of 200, a
				// value of 180 gives 229.5 and then 240.
				double s=channel(p,c)*255.0/v;if(s>=244)s=255;else s=s*255/244;np|=clamp(s)<<(16-c*8);
			}
			out[i]=np;
		}
		// Neighbors are read from the unsharpened snapshot, and the one-pixel border is skipped.
		if(sharpen){int[] before=out.clone();for(int y=1;y<h-1;y++)for(int x=1;x<w-1;x++){
			int i=y*w+x,p=before[i],r=channel(p,0),g=channel(p,1),b=channel(p,2);
			if(Math.max(r,Math.max(g,b))-Math.min(r,Math.min(g,b))>60)continue;
			int op=p&0xff000000;
			for(int c=0;c<3;c++){
				double blurred=(channel(before[i-w],c)+channel(before[i+w],c)+channel(before[i-1],c)+channel(before[i+1],c)+channel(p,c)*4)/8.0;
				// Differences of 2 or less are ignored, and the change is capped at 18: a center
				// of 100 with neighbors of 120 blurs to 110, giving a mask of -10 and an output of
				// 93.
				double mask=channel(p,c)-blurred,delta=Math.abs(mask)>2?Math.max(-18,Math.min(18,mask*.7)):0;op|=clamp(channel(p,c)+delta)<<(16-c*8);
			}out[i]=op;
		}}
		return out;
	}

	public static int[] protectedProcess(int[] original,int w,int h,boolean whiteBackground,boolean sharpen,int[][] regions){
		int[] out=process(original,w,h,whiteBackground,sharpen);
		// Copy the untouched source pixels back into every protected rectangle
		for(int[] r:regions){
			int left=Math.max(0,r[0]),top=Math.max(0,r[1]),right=Math.min(w,r[2]),bottom=Math.min(h,r[3]);
			if(right<=left||bottom<=top)continue;
			for(int y=top;y<bottom;y++)System.arraycopy(original,y*w+left,out,y*w+left,right-left);
		}
		return out;
	}

	static int channel(int p,int c){return (p>>(16-c*8))&255;}
}
