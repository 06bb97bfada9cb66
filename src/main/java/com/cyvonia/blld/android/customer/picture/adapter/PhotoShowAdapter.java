/*
 * Shows a list of image strings as a grid of cells built in code, each holding one ImageView of
 * fixed size mWidth×mHeight centered in a RelativeLayout. A string without "/" is taken as a
 * drawable resource id for the add-photo tile. Any other string is a file path loaded through the
 * ImageWorker taken from the application object. The adapter keeps the caller's list itself, and
 * addItem, removeItem, addItems and clearItems change that list and then redraw. It also has
 * helpers that work out a subsampled size for decoding a large file into a Bitmap.
 */
package com.cyvonia.blld.android.customer.picture.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.picture.view.NoScrollGrid;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.List;

public class PhotoShowAdapter extends BaseAdapter {

    private List<String> mImagePaths = null;
    private Context mContext = null;
    private ImageWorker mImageWorker;
    private int mWidth;
    private int mHeight;


    public PhotoShowAdapter(Context context, List<String> images, int width, int height) {
        mContext = context;
        mImagePaths = images;
        mWidth = width;
        mHeight = height;
        // The worker comes from the application object and is switched to thumbnail mode before
        // any load.
        mImageWorker = ((BLApp) mContext.getApplicationContext()).getImageWorkerObj();
        mImageWorker.setIsThumb(true);
    }
    @Override
    public int getCount() {
        // The list must not be null; the constructor and setPhotoPaths store it without a check.
        return mImagePaths.size();
    }

    @Override
    public Object getItem(int pos) {
        return mImagePaths.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public static class ViewHolder {
        public ImageView mImageView1;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder = null;

        if (view == null) {
            holder = new ViewHolder();

            // 每项包含一个RowContainer
            LinearLayout row = new LinearLayout(mContext);
            // The outer LinearLayout is the view that is returned. The RelativeLayout inside it
            // centers the image.
            view = row;
            RelativeLayout rowContainer = new RelativeLayout(mContext);   //根据图片实际比例，设置显示容器
            // 1st: mImageView1
            ImageView imageView1 = new ImageView(mContext);
            imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.mImageView1 = imageView1;
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowLayout.gravity = Gravity.CENTER;
            //设置图片居中显示
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mWidth,mHeight);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);//水平居中
            param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);//垂直居中

            // 布局包含一张图片
            rowContainer.addView(imageView1, param);
            row.addView(rowContainer, rowLayout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.mImageView1.setTag(pos);
        // Clears a reused cell's old bitmap. It also resets the scale type to CENTER_CROP, which
        // replaces the FIT_CENTER set when the cell was created.
        holder.mImageView1.setImageBitmap(null);
        holder.mImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String picName = mImagePaths.get(pos);
        if (!StringUtil.isEmpty(picName)) {
            // For example, clearItems stores String.valueOf(R.drawable.choose_photo). That string
            // has no "/" and parses back to the same id. A non-numeric string falls back to
            // choose_photo.
            if (picName.indexOf("/") == -1) {//添加图片按钮
                try {
                    int resId = Integer.parseInt(picName);
                    Drawable drawable = mContext.getResources().getDrawable(resId);
                    holder.mImageView1.setImageDrawable(drawable);
                } catch (Exception e) {
                    holder.mImageView1.setImageResource(R.drawable.choose_photo);
                }
            }else{
                // The path is passed to the worker with a "#" prefix.
                mImageWorker.loadImage("#" + picName, holder.mImageView1);
            }
        } else {
            holder.mImageView1.setImageResource(R.drawable.empty_photo);
        }
        holder.mImageView1.setAdjustViewBounds(true);

        return view;
    }

    public void requestMeasure(NoScrollGrid gridView){
        for(int i = 0; i < getCount(); i++){
            // Builds a new view for each position with the grid as parent and measures it with
            // unspecified mode. Each view keeps its measured size, and nothing is returned.
            View view = getView(i, null, gridView);
            int width = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
            view.measure(width, 0);		//手动调用measure()测量每一项
        }
    }

    public int convertDipToPixels(float dips) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dips, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Starts from the smaller of the rounded height and width ratios, then raises it until the
     * decoded pixel count is at most twice the target. For example, a 4000×3000 source with a
     * 1920×1280 target gives ratios of 2 and 2. That yields 12,000,000/4 = 3,000,000 pixels, which
     * is within the 4,915,200 cap, so the result is 2.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        // 原始图片的宽高
        final int origHeight = options.outHeight;
        final int origWidth = options.outWidth;
        int inSampleSize = 1;

        if (origHeight > height || origWidth > width) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) origHeight / (float) height);
            final int widthRatio = Math.round((float) origWidth / (float) width);
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = origWidth * origHeight;

        // 完成采样后，最终的绘制所需像素不能超过目标值的两倍
        final float totalReqPixelsCap = width * height * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    //第一次加载生成缩略图
    public Bitmap decodeBitmapFromPath(String filePath) {
        // BitmapFactory允许您填写一个BitmapFactory.Options对象，
        // 其将有机会通知每个解码方法在BitmapFactory.Options中设置为true的inJustDecodeBounds字段。
        // 使用inJustDecodeBounds标记意味着解码方法并不会尝试构建位图，这就意味着避免了占用内存空间。相反只会返回图片的原始高度和宽度值
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 只获取图片高宽。
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills in only outWidth and outHeight.
        BitmapFactory.decodeFile(filePath, options);

        // 根据图片实际尺寸和需求尺寸，计算inSampleSize的值。
        options.inSampleSize = calculateInSampleSize(options, this.convertDipToPixels(960), this.convertDipToPixels(640));   //用于结合屏幕尺寸，返回一个较合适完美展示图片尺寸
        options.inDither = false;
        //允许系统在内存不足时回收Bitmap的像素数据
        options.inPurgeable = true;
        //允许与输入数据共享引用
        options.inInputShareable = true;
        //真正解码bitmap到内存中
        options.inJustDecodeBounds = false;

        // The second decode uses the computed inSampleSize, so the returned Bitmap is reduced by
        // that factor in each dimension.
        return BitmapFactory.decodeFile(filePath, options);
    }

    public void addItem(int position, String image_obj){
        mImageWorker.restore();
        mImagePaths.add(position, image_obj);
        notifyDataSetChanged();
    }

    public void removeItem(int position){
        mImagePaths.remove(position);
        notifyDataSetChanged();
    }

    public void addItems(List<String> list){
        mImagePaths.addAll(list);
        notifyDataSetChanged();
    }

    public void clearItems(){
        // Empties the memory cache and the list, then adds back only the add-photo tile, so the
        // grid shows just choose_photo.
        mImageWorker.clearMemCache();
        mImagePaths.clear();
        mImagePaths.add(String.valueOf(R.drawable.choose_photo));  //最后追加上加号图
        notifyDataSetChanged();
    }

    public void clearMemCache() {
    	mImageWorker.clearMemCache();
    }

    public String[] getPhotoPaths(){
        // The array is sized exactly to the list, so toArray fills it and returns that same array.
        String[] paths = new String[mImagePaths.size()];
        return	mImagePaths.toArray(paths);
    }

    public void setPhotoPaths(List<String> mImagePaths) {
        // Replaces the list without calling notifyDataSetChanged, so the grid changes only when
        // the caller triggers a redraw.
        this.mImagePaths = mImagePaths;
    }
}
