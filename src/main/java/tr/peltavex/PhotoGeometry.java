/*
 * Maps a normalized rectangle through quarter turns and mirroring into pixel bounds, picks a
 * power-of-two downsampling step, guesses where dark content sits on a grayscale page, and scores
 * sharpness.
 */
package tr.peltavex;

public final class PhotoGeometry {
    public static int[] rawRect(double left,double top,double right,double bottom,int orientation,int degrees,int width,int height){
        double minX=1,minY=1,maxX=0,maxY=0;
        for(double xr:new double[]{left,right})for(double yr:new double[]{top,bottom}){
            // degrees counts quarter turns, reduced to 0..3, and each turn applies orientation 8;
            // the bounding box of all four transformed corners is kept.
            double[] p=new double[]{xr,yr};for(int i=0;i<(degrees%4+4)%4;i++)p=orient(p[0],p[1],8);
            // Orientations 6 and 8 are inverses of each other
            p=orient(p[0],p[1],orientation==6?8:orientation==8?6:orientation);
            minX=Math.min(minX,p[0]);minY=Math.min(minY,p[1]);maxX=Math.max(maxX,p[0]);maxY=Math.max(maxY,p[1]);
        }
        return new int[]{Math.max(0,(int)Math.floor(minX*width)),Math.max(0,(int)Math.floor(minY*height)),Math.min(width,(int)Math.ceil(maxX*width)),Math.min(height,(int)Math.ceil(maxY*height))};
    }
    public static double[] orient(double x,double y,int o){
        switch(o){case 2:return new double[]{1-x,y};case 3:return new double[]{1-x,1-y};case 4:return new double[]{x,1-y};case 5:return new double[]{y,x};case 6:return new double[]{1-y,x};case 7:return new double[]{1-y,1-x};case 8:return new double[]{y,1-x};default:return new double[]{x,y};}
    }

    /**
     * This is the smallest power-of-two step whose subsampled grid fits in max, capped at 65536:
     * 4000×3000 with a max of 1,000,000 gives 4.
     */
    public static int sample(int w,int h,long max){int s=1;while((w+s-1L)/s*((h+s-1L)/s)>Math.max(1,max)&&s<65536)s*=2;return s;}

    public static int[] suggest(int[] p,int w,int h){
        if(w<16||h<16||p.length!=w*h)return null;
        int[] hist=new int[256];for(int v:p)hist[Math.max(0,Math.min(255,v))]++;
        // Paper is the 80th-percentile value; below 120 the page is too dark to judge.
        int acc=0,paper=255;for(int i=0;i<256;i++){acc+=hist[i];if(acc>=p.length*.8){paper=i;break;}}
        if(paper<120)return null;int threshold=Math.min(190,paper-45);
        int[] rows=new int[h],cols=new int[w];int n=0;
        // A pixel counts as ink only if at least three pixels of its 3×3 block are below the
        // threshold, which drops isolated noise.
        for(int y=2;y<h-2;y++)for(int x=2;x<w-2;x++){int i=y*w+x;if(p[i]>=threshold)continue;int dark=0;for(int oy=-1;oy<=1;oy++)for(int ox=-1;ox<=1;ox++)if(p[i+oy*w+ox]<threshold)dark++;if(dark>=3){rows[y]++;cols[x]++;n++;}}
        if(n<0.001*(w*h)||n>w*h*.45)return null;
        // Each edge moves inward past lines holding fewer than one ink pixel per 250 of the other
        // dimension, with a minimum of 2.
        int l=0,t=0,r=w-1,b=h-1;while(l<r&&cols[l]<Math.max(2,h/250))l++;while(r>l&&cols[r]<Math.max(2,h/250))r--;while(t<b&&rows[t]<Math.max(2,w/250))t++;while(b>t&&rows[b]<Math.max(2,w/250))b--;
        // Boxes under 8% of the width or 5% of the height are rejected; the result is padded, with
        // right and bottom exclusive.
        if(r-l<w*.08||b-t<h*.05)return null;int pad=Math.max(8,Math.min(w,h)/40);return new int[]{Math.max(0,l-pad),Math.max(0,t-pad),Math.min(w,r+pad+1),Math.min(h,b+pad+1)};
    }

    public static double detail(int[] p,int width,int height){
        if(width<3||height<3)return 0;double sum=0,sumSq=0;int count=0;
        // Variance of the Laplacian over the interior pixels
        for(int y=1;y<height-1;y++)for(int x=1;x<width-1;x++){int i=y*width+x;double v=p[i]*4-p[i-1]-p[i+1]-p[i-width]-p[i+width];sum+=v;sumSq+=v*v;count++;}
        double mean=sum/count;return Math.max(0,sumSq/count-mean*mean);
    }
}
