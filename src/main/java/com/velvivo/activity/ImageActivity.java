/*
 * Shows one avatar image full screen with zoom, and lets the user save it or, when asked, replace
 * it. onCreate reads the intent extras, and initView either decodes the cached full-size file
 * "H_<name>" from the head-image directory or shows the remote image while AliyunOssClientService
 * downloads that file, after which ImageSaveCallback swaps in the local copy. The field path links
 * initView, the callback and the save button. When cropImage is set, the modify button runs a
 * chain: pick a photo, crop it, upload a small compressed copy synchronously, then upload the full
 * crop and pass the result to a listener taken from the page named by the "type" extra.
 */
package com.velvivo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.aliyun.mbaas.oss.model.OSSException;
import com.avos.avoscloud.AVAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.net.AbstractGetFileListener;
import com.velvivo.net.AbstractUploadFileListener;
import com.velvivo.net.AliyunOssClientService;
import com.velvivo.net.UploadFileListener;
import com.velvivo.util.BitMapUtil;
import com.velvivo.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends Activity
{

    private PhotoView imageView;
    private ProgressBar progressBar;
    /**
     * path stays empty until initView sets it to the local cache file; the save button and
     * ImageSaveCallback both read it. pName holds the remote name, or "none" to skip loading any
     * image.
     */
    private String path = "",pName;
    private View download;
    private Bitmap bitmap;
    private ImageActivity activity;
    View chattingImageViewFragment;
    private String type;
    Button modify;
    /**
     * Set from the "cropImage" extra (default false); only when true is the modify button shown
     * and wired.
     */
    private boolean cropImage = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view);
        activity = this;
        // initView calls equals on pName directly, so this extra is expected to be set.
        pName = getIntent().getStringExtra("pName");
        cropImage = getIntent().getBooleanExtra("cropImage", false);
        type = getIntent().getStringExtra("type");
        progressBar = (ProgressBar) findViewById(R.id.chatting_image_loadding);
        imageView = (PhotoView) findViewById(R.id.chatting_image);
        chattingImageViewFragment = findViewById(R.id.chatting_image_view_fragment);
        download = findViewById(R.id.bar_btn_download);
        modify = (Button) findViewById(R.id.modify_avatar);
        // A tap on the photo closes the viewer with the fade/zoom-out transition.
        imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
        {

            @Override
            public void onPhotoTap(View view, float x, float y)
            {
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
            }
        });
        initView();
    }

    private void initView()
    {
        try
        {
            // Example: pName "avatar/abc.png" gives name "abc.png" and hPath = head dir +
            // "H_abc.png"; with no "/", lastIndexOf returns -1 and name is all of pName.
            if (!pName.equals("none"))
            {
                String name = pName.substring(pName.lastIndexOf("/") + 1);
                String hPath = Constants.getHeadImageDir() + "H_" + name;
                path = hPath;
                File f = new File(hPath);
                // A cached full-size file is decoded at once and kept in the bitmap field so
                // onDestroy can recycle it.
                if (f.exists())
                {
                    bitmap = BitMapUtil.getBitmap(hPath);
                    imageView.setImageBitmap(bitmap);
                    download.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Show the remote image while the full-size copy is downloaded to the local cache
                    download.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage("http://image.kidsapp.example/" + pName, imageView);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    // Downloads object "avatar/H_<name>" into hPath; path already equals hPath,
                    // which is the file ImageSaveCallback decodes on success.
                    AliyunOssClientService.downloadFile(hPath, "avatar/H_" + name, new ImageSaveCallback());
                }
            }
            if (cropImage)
            {
               modify.setVisibility(View.VISIBLE);
               modify.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       Intent intent = new Intent(getApplicationContext(), ShowImage4SingleSelectActivity.class);
                       startActivityForResult(intent, SELECT_PHOTO_REQUEST);
                       overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
                   }
               });
            }
            // Attached whether or not the image is cached yet; while the file is missing a click
            // does nothing.
            download.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    File f = new File(path);
                    if (f.exists())
                    {
                        // Each save gets a new timestamped name, so repeated saves never overwrite
                        // one another.
                        String photo = Constants.getUserImageDir() + System.currentTimeMillis() + ".jpg";
                        FileUtil.copyFile(path, photo);
                        // The media-scan broadcast makes the copied file appear in the gallery;
                        // the toast tells the user where it was saved.
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photo)));
                        Toast.makeText(getApplicationContext(), "图片已保存，可在相册wefavo目录查看", Toast.LENGTH_LONG).show();
                    }
                }
            });
            
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AVAnalytics.onPause(this);
    }
    
    /**
     * Only the bitmap held in the field is recycled; the one decoded by ImageSaveCallback is
     * passed straight to the view and not stored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Receives the outcome of the download started in initView; results come back after onCreate
     * has finished.
     */
    private class ImageSaveCallback extends AbstractGetFileListener
    {
        @Override
        public void onSuccess(String key, String localPath)
        {
            try
            {
                // Decodes from the field path, which the download call made equal to the target
                // file, rather than from the localPath argument.
                imageView.setImageBitmap(BitMapUtil.getBitMap(getApplicationContext(), path));
                download.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                imageView.setClickable(true);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * On failure the remote image shown by ImageLoader stays up, and the save button stays
         * hidden because no local file exists.
         */
        @Override
        public void onFailure(String key, OSSException exception)
        {
            progressBar.setVisibility(View.GONE);
            download.setVisibility(View.GONE);
        }
    };
    /**
     * Request codes that onActivityResult uses to tell apart results from the picker, the camera
     * and the crop screen.
     */
    static final int SELECT_PHOTO_REQUEST = 0;
    static final int IMAGE_CAPTURE = 1;  
    static final int CUT_PICTURE = 2; 
    private String cameraPhotoPath;
    @Override
    public void onActivityResult(int requestCode , int resultCode , Intent data) {
        switch (requestCode) {
        case SELECT_PHOTO_REQUEST:
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                
                // The picker returns the chosen file under "selectPhotoPaths", and that file is
                // then sent to the crop screen.
                String path = bundle.getString("selectPhotoPaths");
                prepareCutPicture(path);
            }
            break;
            
        case IMAGE_CAPTURE:
            if (resultCode == RESULT_OK) {
                prepareCutPicture(cameraPhotoPath);
            }
            break;
            
        case CUT_PICTURE:
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // Stored in a field because the AsyncTask and the upload callbacks read it later;
                // prepareCutPicture names it "H_<timestamp>.png".
                savePath = bundle.getString("save_path");
                Toast.makeText(getApplicationContext(), "正在上传头像", Toast.LENGTH_LONG).show();
                try {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(savePath));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Upload a small compressed copy synchronously, then the full image with progress feedback
                new AsyncTask<Void, Void, String>() {
                     protected String doInBackground(Void... params) { 
                         // Example: savePath ".../H_123.png" gives pKey "123.png", the small copy
                         // at head dir + "123.png" uploaded as "avatar/123.png", and HObjectKey
                         // "avatar/H_123.png" for the full image.
                         String pKey = savePath.substring(savePath.lastIndexOf("_") + 1);
                          String pAvatar = Constants.getHeadImageDir() + pKey;
                          String HObjectKey = "avatar/" + savePath.substring(savePath.lastIndexOf("/")+ 1);
                          Bitmap b = null;
                          try {
                              // The cropped file is decoded with 100 passed to
                              // BitMapUtil.getBitmap, then written at JPEG-style quality 30 to
                              // make the small copy.
                              b = BitMapUtil.getBitmap(savePath, 100);
                              BitMapUtil.saveBitmapWithQuality(b, 30, pAvatar);
                              // Runs on the background thread. On failure null is returned, so
                              // the full upload is skipped.
                              AliyunOssClientService.syncUploadFile(pAvatar, "avatar/" + pKey);
                          } catch (FileNotFoundException e) {
                              e.printStackTrace();
                              HObjectKey = null;
                          } catch (OSSException e) {
                              e.printStackTrace();
                              HObjectKey = null;
                          } finally {
                              if (b != null && !b.isRecycled()) {
                                  b.recycle();
                              }
                          }
                          return HObjectKey;
                     } 
                     @Override 
                    protected void onPostExecute(String result) { 
                         // A null key means the small upload failed, so the full upload is not
                         // started.
                         if (result == null) {
                             Toast.makeText(getApplicationContext(), "上传头像失败，请稍后再试", Toast.LENGTH_LONG).show();
                             return;
                         }
                         // type chooses which open page receives the final result; if neither page
                         // exists or type matches neither value, listener keeps its previous
                         // value.
                         if (type != null && type.equals("baby")) {
                             if (StudentInfoActivity.getInstance() != null) {
                                 listener = StudentInfoActivity.getInstance().getListener();
                             }
                         } else if (type != null && type.equals("person")) {
                             if (PersonalInfoEditActivity.getInstance() != null) {
                                 listener = PersonalInfoEditActivity.getInstance().getListener();
                             }
                         }
                         // The full cropped file is uploaded asynchronously to the key from
                         // doInBackground; both outcomes restore the button label and forward to
                         // listener when present.
                         AliyunOssClientService.uploadFile(savePath, result, new AbstractUploadFileListener() {
                             @Override
                             public void onSuccess(String objectKey) {
                                 modify.setText("修改头像");
                                 if (listener != null) {
                                     listener.onSuccess(objectKey);
                                 }
                             }
                             
                             @Override
                             public void onFailure(String objectKey, OSSException exception) {
                                 modify.setText("修改头像");
                                 if (listener != null) {
                                     listener.onFailure(objectKey, exception);
                                 }
                             }
                             
                             @Override
                             public void onProgress(String objectKey, int cur, int max) {
                                 // Integer percentage, multiplied before dividing: cur 512, max
                                 // 2048 gives 51200 / 2048 = 25, shown as "25%".
                                 modify.setText(String.valueOf(cur * 100 / max) + "%");
                             }
                         });
                     } 
                 }.execute();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Callback from StudentInfoActivity or PersonalInfoEditActivity that receives the full
     * upload's result.
     */
    UploadFileListener listener = null;

    private String savePath;
    /**
     * Sends the chosen image to CropImageActivity with a new timestamped save path in the
     * head-image directory; the result comes back as CUT_PICTURE.
     */
    private void prepareCutPicture(String path) {
        Intent intent = new Intent(getApplicationContext(), CropImageActivity.class);
        intent.putExtra("src_path", path);
        intent.putExtra("save_path", Constants.getHeadImageDir() + "H_" + System.currentTimeMillis() + ".png");
        startActivityForResult(intent, CUT_PICTURE);
        overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
    }

  
}
