/*
 * Lets the user write feedback, attach one camera photo and send both. openCamera creates or
 * reuses an image file, turns it into a FileProvider URI on Android 7.0 and later or a file URI
 * before that, and starts the camera writing into it. The host activity must forward results to
 * onActivityResult. For a captured photo, that method decodes the file, compresses it, writes it
 * back over the same file and shows it as a preview. commit then uploads the text with the stored
 * token and that file, and look opens the file in an image viewer.
 */
package cn.calnovo.sj.ui.delegate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.BitmapUtil;
import cn.calnovo.sj.util.DialogUtil;
import cn.calnovo.sj.util.FileStorage;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;

public class FeedbackAddDelegate extends BaseDelegate {

    /**
     * Request codes that onActivityResult switches on; each must match the code used when the
     * activity was started.
     */
    private static final int REQUEST_CAPTURE = 2;
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PICTURE_CUT = 3;
    private ProgressDialog mProgressDialog;
    /**
     * imagePath is the photo file shared by openCamera, onActivityResult, look and commit; null
     * means no photo is attached.
     */
    private File imagePath, imagePathCrop;
    private Uri imageUri;
    private boolean isClickCamera;
    private ImageView mIvImg, mIvImgAdd;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_feedback_add;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        mIvImg = get(R.id.id_feedback_img);
        mIvImgAdd = get(R.id.id_feedback_add);
        mProgressDialog = new ProgressDialog(getActivity());
    }

    public void commit() {
        String feedback = getTvString(R.id.id_et_feedback);
        // Only the text is required; the photo is optional.
        if (TextUtils.isEmpty(feedback)) {
            toast("请输入需要提交的反馈意见");
        } else {
            mProgressDialog.setMessage("正在提交数据...");
            DialogUtil.show(mProgressDialog);
            // imagePath is null until openCamera has been called, or again after a cancelled first
            // photo, and it is passed on as it is.
            ApiManager.getInstance().feedback(SharedPreferencesUtil.getString(getActivity(), "token"), feedback, imagePath).subscribe(new HttpCallback() {
                @Override
                public void onSuccess(Object object) {
                    // Closes the screen once the server reports success.
                    getActivity().finish();
                }

                @Override
                public void onMessage(String msg) {
                    super.onMessage(msg);
                    toast(msg);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    DialogUtil.dismiss(mProgressDialog);
                }
            });
        }

    }

    public void openCamera() {
        isClickCamera = true;
        // The first call makes the file and later calls reuse it, so a cancelled retake keeps the
        // photo already taken.
        if (imagePath == null) {
            imagePath = new FileStorage().createIconFile();
        }
        //兼容android7.0 使用共享文件的形式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //需要FileProvider适配
            imageUri = FileProvider.getUriForFile(getActivity(), "cn.calnovo.sj.fileProvider", imagePath);
        } else {
            // Before Android 7.0, a plain file URI is handed to the camera app.
            imageUri = Uri.fromFile(imagePath);
        }
        //Android 7.0系统开始 使用本地真实的Uri路径不安全,使用FileProvider封装共享Uri
        Intent captureIntent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider URIs can only be opened by another app through a granted permission,
            // which is set here.
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera save the full-size photo into imagePath instead of
        // returning a thumbnail in the result intent. That is why onActivityResult reads the file
        // and ignores data.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The result goes to the activity, not this delegate, so the activity has to pass it on to
        // onActivityResult.
        getActivity().startActivityForResult(captureIntent, REQUEST_CAPTURE);
    }

    private void cropPhoto() {
        imagePathCrop = new FileStorage().createCropFile();
        Uri cropUri = Uri.fromFile(imagePathCrop);

        Intent intent = new Intent("com.android.camera.action.CROP");//打开系统自带的裁剪图片的intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri); // 输出到文件
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        getActivity().startActivityForResult(intent, REQUEST_PICTURE_CUT);// 用户操作完成后返回处理后图片
    }

    public void look(){
        // Does nothing until imagePath is set. The URI is built the same way as in openCamera.
        if (imagePath != null){
            Uri uri;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //需要FileProvider适配
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(getActivity(), "cn.calnovo.sj.fileProvider", imagePath);
            } else {
                uri = Uri.fromFile(imagePath);
            }
            intent.setDataAndType(uri, "image/*");
            getActivity().startActivity(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_IMAGE://图库
                break;
            case REQUEST_CAPTURE://拍照
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap cameraBitmap = null;
                    try {
                        // Reads the photo the camera wrote. Because the same file is reused, a
                        // retake replaces the earlier image.
                        cameraBitmap = BitmapFactory.decodeFile(imagePath.getPath());
                        cameraBitmap = BitmapUtil.doCompressImage(cameraBitmap);
                        // Overwrites the original with the compressed bitmap at JPEG quality 100,
                        // so the file commit uploads is this compressed version.
                        FileOutputStream dos = new FileOutputStream(imagePath);
                        cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, dos);
                        dos.close();
                        mIvImg.setImageBitmap(cameraBitmap);
                        // Hides the add button once a preview is shown.
                        mIvImgAdd.setVisibility(View.GONE);
                    } catch (Exception e) {
                        // Any failure while decoding or writing leaves the preview and the add
                        // button as they were.
                        e.printStackTrace();
                    }

                } else if (imagePath != null && !imagePath.exists()) {
                    // Cancelled with no photo taken: there is nothing to upload or show.
                    imagePath = null;
                }
                break;
            case REQUEST_PICTURE_CUT://裁剪完成
                break;
        }
    }

}
