/*
 * Backs a grid of media tiles built from PicInfo entries. An entry with isAddImg() set is a
 * placeholder tile whose name is parsed as a drawable resource id; other entries are photos
 * (mediaType 0) or videos (mediaType 1) that the shared ImageWorker loads. getView reuses cells
 * through a holder, sizes each square tile once when it is inflated, and then draws the duration,
 * play icon and an upload overlay from the entry's progress. updateStatus changes the matching
 * entry as upload progress arrives and redraws, and isAllSuccess reads those same progress fields.
 * The adapter keeps the caller's list itself, so addItem, removeItem and outside changes all act
 * on one list.
 */
package com.cyvonia.blld.android.customer.picture.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.picture.view.RoundImageView;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.video.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter{
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<PicInfo> picInfoList = new ArrayList<PicInfo>();
    public int listItemGridColumns = 3;  //一行显示照片数量
    private ImageWorker mImageWorker;
    /**
     * Passed as the first argument of ImageWorker.loadImage on every load. Inside getView the
     * parameter of the same name hides it, so the code reads it as this.position.
     */
    private int position;  //图片list下标

    /**
     * -1 means unset, and getView then derives the width from PicInfo.getPhotoItemWitdh and
     * listItemGridColumns. The width is read only when a new cell is inflated.
     */
    private int listItemWidth = -1;//每个格子宽度

    public ImageGridAdapter(int position, ArrayList<PicInfo> pathList, Context context, ImageWorker mImageWorker){
        this.picInfoList = pathList;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        this.mImageWorker = mImageWorker;
        this.position = position;
    }

    @Override
    public int getCount() {
        // A null list gives a count of zero, so the grid stays empty instead of throwing.
        return picInfoList == null ? 0 : picInfoList.size();
    }

    @Override
    public PicInfo getItem(int position) {
        return picInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the views found in one inflated cell, so a recycled cell skips findViewById.
     */
    private static class MyGridViewHolder {
        RoundImageView imageView;
        ImageView baffleView;
        TextView progressView;
        TextView duration_tv;
        ImageView img_play;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        MyGridViewHolder holder;
        if (v == null) {
            holder = new MyGridViewHolder();
            v = mLayoutInflater.inflate(R.layout.gridview_item, parent, false);
            holder.imageView = (RoundImageView) v.findViewById(R.id.album_image);
            holder.baffleView = (ImageView) v.findViewById(R.id.wait_upload_image);
            holder.progressView = (TextView) v.findViewById(R.id.progress_text);
            holder.duration_tv = (TextView) v.findViewById(R.id.duration_tv);
            holder.img_play = (ImageView) v.findViewById(R.id.img_play);
            // Worked out once per inflated cell. A recycled cell keeps the size it was given when
            // it was created.
            int width = listItemWidth == -1 ? PicInfo.getPhotoItemWitdh(mContext, listItemGridColumns) : listItemWidth;
            // The thumbnail and the overlay get the same square size and centering, so the overlay
            // lies exactly over the image.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, width);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);//水平居中
            param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);//垂直居中
            holder.imageView.setLayoutParams(param);
            holder.baffleView.setLayoutParams(param);
            v.setTag(holder);
        }
        else
            holder = (MyGridViewHolder) v.getTag();

        PicInfo pic = getItem(position);
        // When the name is empty, nothing is bound and the cell is returned as it is.
        if(!StringUtil.isEmpty(pic.getPicName())) {
            if(pic.isAddImg()) {
                holder.img_play.setVisibility(View.GONE);
                holder.duration_tv.setVisibility(View.GONE);
                try {
                    // A name that is not a number throws here, and the catch shows choose_photo
                    // instead. In both paths the overlay and progress text are hidden.
                    int resId = Integer.parseInt(pic.getPicName());
                    Drawable drawable = mContext.getResources().getDrawable(resId);
                    holder.imageView.setImageDrawable(drawable);
                    holder.baffleView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                } catch (Exception e) {
                    holder.imageView.setImageResource(R.drawable.choose_photo);
                    holder.baffleView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                }
            }else {
                // Set before any load, so an image left in a reused cell from another item does
                // not stay on screen.
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.empty_photo);
                holder.imageView.setImageDrawable(drawable);
                if (pic.mediaType == 1) {
                    holder.duration_tv.setVisibility(View.VISIBLE);
                    holder.duration_tv.setText(CommonUtil.stringForTime(pic.duration));
                    holder.img_play.setVisibility(View.VISIBLE);
                    // Once updateStatus has filled in thumbPath for an uploaded thumbnail, the
                    // video is loaded from that path. Until then its thumbnail PicInfo is used.
                    if (StringUtil.isNotEmpty(pic.thumbPath)) {
                        mImageWorker.loadImage(pic.thumbPath, holder.imageView);
                    } else {
                        mImageWorker.loadImage(this.position, pic.getVideoThumbPicInfo(), holder.imageView, null, "small", null);
                    }
                } else {
                    holder.duration_tv.setVisibility(View.GONE);
                    holder.img_play.setVisibility(View.GONE);
                    mImageWorker.loadImage(this.position, pic, holder.imageView, null, "small", null);
                }
                // The overlay is shown only for entries that have a path. Progress 0 or -1 gives
                // empty text and no overlay. Values 1–99 show the overlay with text, for example
                // 45 shows "45%". Exactly 100 hides both views. Anything above 100 keeps the
                // overlay with the failure text.
                if(StringUtil.isNotEmpty(pic.getPath())){
                    holder.baffleView.setVisibility(View.VISIBLE);
                    holder.progressView.setVisibility(View.VISIBLE);
                    if(pic.getUpload_progress() < 100){
                        if(pic.getUpload_progress() == 0 || pic.getUpload_progress() == -1){
                            holder.progressView.setText("");
                            holder.baffleView.setVisibility(View.GONE);
                        } else {
                            holder.progressView.setText(pic.getUpload_progress() + "%");
                        }
                    } else{
                        if(pic.getUpload_progress() == 100){
                            holder.progressView.setVisibility(View.GONE);
                            holder.baffleView.setVisibility(View.GONE);
                        } else {
                            holder.progressView.setText("上传失败");
                        }
                    }
                }else{
                    holder.baffleView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                }
            }
        }
        return v;
    }

    /**
    * 获取图片路径
    * */
    public ArrayList<String> getPhotoPaths(){
        // Every entry except a placeholder is included, even one with an empty path.
        ArrayList<String> pathList = new ArrayList<String>();
        for(int i = 0; i < picInfoList.size(); i++){
            PicInfo pic = picInfoList.get(i);
            if(!pic.isAddImg()) {
                pathList.add(pic.getPath());
            }
        }
        return pathList;
    }
    /**
     * 获取新添加的图片列表
     * */
    public ArrayList<PicInfo> getNewPhotoVideos(){
        ArrayList<PicInfo> mediaInfoList = new ArrayList<PicInfo>();
        for(int i = 0; i < picInfoList.size(); i++){
            PicInfo pic = picInfoList.get(i);
            // Only entries with isAdd() true are kept, and placeholders are left out.
            if(!pic.isAddImg() && pic.isAdd()) {
                mediaInfoList.add(pic);
            }
        }
        return mediaInfoList;
    }
    /**
     * 获取图片列表
     * */
    public ArrayList<PicInfo> getPicList(){
        ArrayList<PicInfo> pathList = new ArrayList<PicInfo>();
        for(int i = 0; i < picInfoList.size(); i++){
            PicInfo pic = picInfoList.get(i);
            if(!pic.isAddImg()) {
                pathList.add(pic);
            }
        }
        return pathList;
    }

    /**
     * Only cells inflated after this call use the new width; cells that already exist keep their
     * size.
     */
    public void setListItemGridWidth(int width){
        listItemWidth = width;
    }

    /**
     * This method inserts a new item into the list
     *
     * @param index
     * @param pic
     */
    public void addItem(int index, PicInfo pic) {
        // The index must be between 0 and size(), or List.add throws. The grid redraws at once.
        picInfoList.add(index, pic);
        notifyDataSetChanged();
    }

    /**
     * This method removes one item from the list
     *
     * @param position
     */
    public void removeItem(int position) {
        picInfoList.remove(position);
        notifyDataSetChanged();
    }


    /**
     * Finds the first entry matching fileId, either as its thumbnail id or as its file id, updates
     * that entry only and then stops. An empty fileId or a null list returns without any change.
     */
    public void updateStatus(boolean isupdateVideoThumb, String fileId, int progress, String newFileId) {
        if (StringUtil.isEmpty(fileId) || picInfoList == null) {
            return;
        }
        for (int i = 0; i < picInfoList.size(); i++) {
            PicInfo pic = picInfoList.get(i);
            // The thumbnail branch runs only for a finished upload (progress 100) that has a new
            // id. For example, isupdateVideoThumb true with progress 50 falls through to compare
            // fileId with getFileId() instead.
            if (isupdateVideoThumb && pic != null&& fileId.equals(pic.thumbId) && progress == 100 && !StringUtil.isEmpty(newFileId)) {
                pic.videoThumbProgress = progress;
                pic.thumbId = newFileId;
                pic.thumbPath = FileUtils.getImagePath()+ File.separator+ImageUtils.getCamSuffixPicName(newFileId);
                notifyDataSetChanged();
                break;
            } else if (pic != null && fileId.equals(pic.getFileId())) {
                pic.setUpload_progress(progress);
                // After success the entry's id becomes newFileId, so later calls must pass
                // newFileId to find this entry again.
                if (progress == 100 && !StringUtil.isEmpty(newFileId)) {
                    pic.setFileId(newFileId); //更换上传成功后的id
                    // A photo gets both its name and its local path from the camera-suffix name. A
                    // video only gets a path with the MP4 name, and its picName stays as it was.
                    if(pic.mediaType == 0) {
                        pic.setPicName(ImageUtils.getCamSuffixPicName(newFileId));
                        pic.setPath(FileUtils.getImagePath() + File.separator + ImageUtils.getCamSuffixPicName(newFileId));
                    }else{
                        pic.setPath(FileUtils.getImagePath() + File.separator + ImageUtils.getMP4SuffixPicName(newFileId));
                    }
                }
                // Runs for partial progress as well, so the percentage text refreshes on each
                // update.
                notifyDataSetChanged();
                break;
            }
        }
    }

    //获得picInfoList集合中不带加号的新集合
    public ArrayList<PicInfo> getPicInfoListRemoveAdd() {
        // Same as getPicList, except that null entries are also skipped.
        ArrayList<PicInfo> newList = new ArrayList<>();
        for (int i = 0; i < picInfoList.size(); i++) {
            PicInfo info = picInfoList.get(i);
            if (info != null && !info.isAddImg()) {
                newList.add(info);
            }
        }
        return newList;
    }

    /**
     * Entries with no path are skipped. A photo must have upload progress 100. A video needs both
     * its upload progress and videoThumbProgress at 100, so a video with upload 100 and thumbnail
     * 0 returns false. Other mediaType values never fail, and an empty list returns true.
     */
    public boolean isAllSuccess() {
        ArrayList<PicInfo> list = getPicInfoListRemoveAdd();
        if(list !=null){
            for(int i = 0; i < list.size(); i++){
                PicInfo info = list.get(i);
                if (!StringUtil.isEmpty(info.getPath())) {
                    if (info.mediaType == 1 && (info.getUpload_progress() != 100 || info.videoThumbProgress !=100)) {
                        return false;
                    } else if (info.mediaType == 0 && info.getUpload_progress() != 100) {
                        return false;
                    }
                }
            }
        }
        return true;

    }
}
