/*
 * Runs a camera barcode and QR scanner on a SurfaceView. Once the surface exists, the camera is
 * opened, configured, started and asked to autofocus. Each finished autofocus requests one preview
 * frame, which a PreviewTask decodes off the UI thread inside a square region. A miss triggers
 * another autofocus, so focusing and decoding alternate in a loop. A hit turns the torch off if it
 * is on, stops the preview, beeps and sends the text to a server lookup, which either opens
 * SuccessActivity or restarts scanning after a pause. The camera field and the isPreview and
 * isLight flags are shared by the surface callback, the task, the torch toggle and the lookup
 * callback.
 */
package cn.calnovo.sj.ui.delegate;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.BeepManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.ui.SuccessActivity;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.kymjs.frame.view.AppDelegate;
import com.taobao.ma.analyze.api.MaAnalyzeAPI;
import com.taobao.ma.analyze.helper.MaAnalyzeHelper;
import com.taobao.ma.bar.parser.MaBarParSer;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.qr.parser.MaQrParSer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own autofocus and one-shot preview callback, so the camera calls back into this
 * object for both halves of the scan loop.
 */
public class ScanDelegate extends AppDelegate implements Camera.PreviewCallback, Camera
        .AutoFocusCallback{

    private SurfaceView mSurfaceView;
    private ImageView mImgLight;

    /**
     * Holds the task that is decoding or last decoded; its begin flag is how onAutoFocus and
     * onPreviewFrame tell whether a decode is under way.
     */
    private PreviewTask mPreviewTask;
    private BeepManager beepManager;
    /**
     * Null until surfaceCreated opens it; released in surfaceDestroyed.
     */
    private  Camera camera;
    /**
     * Whether the torch is on; it is changed only by clickLight.
     */
    private boolean isLight;


    @Override
    public int getRootLayoutId() {
        return R.layout.activity_scan;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        //View
        mSurfaceView = get(R.id.capture_preview);
        mImgLight = get(R.id.iv_light);

        // The camera is not opened here but in surfaceCreated, once the surface exists.
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());

        mPreviewTask = new PreviewTask();

        beepManager = new BeepManager(this.getActivity());
    }


    private boolean autoing = false;
    /**
     * Checked by surfaceDestroyed so stopPreview is only called while a preview was started.
     */
    private boolean isPreview = false;

    /**
     * The method is called as soon as autofocusing has been complete.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Whether focusing succeeded is ignored; one frame is requested unless a decode is under
        // way, and it arrives in onPreviewFrame.
        if (!mPreviewTask.begin) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Called as preview frames are displayed.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        autoing = false;
        // A fresh task is built per frame because an AsyncTask instance can be executed only once.
        if (!mPreviewTask.begin) {
            mPreviewTask = new PreviewTask();
            mPreviewTask.mData = data;
            mPreviewTask.mCamera = camera;
            mPreviewTask.execute();

        }
    }

    private class PreviewTask extends AsyncTask<Void, Void, MaResult> {
        private byte[] mData;
        private Camera mCamera;
        private boolean begin = false;

        @Override
        protected MaResult doInBackground(Void... arg0) {
            // Set on the background thread; it stays true after a successful decode and is cleared
            // only in onPostExecute when nothing was found.
            begin = true;
            MaResult result = null;
            try {
                Camera.Size size = mCamera.getParameters().getPreviewSize();

                // Both the barcode and the QR parser are registered before every decode.
                MaAnalyzeAPI.registerResultParser(new MaBarParSer());

                MaAnalyzeAPI.registerResultParser(new MaQrParSer());

                YuvImage yuvImage = MaAnalyzeHelper.buildYuvImage(mData, mCamera);

                // A square decode region is built from the current preview size; see
                // buildDefaultDecodeRegion.
                Rect region = buildDefaultDecodeRegion(size.width, size.height);


                result = MaAnalyzeAPI.decode(yuvImage, region);
            } catch (Exception e) {
                // Any failure, such as a missing frame or camera, leaves result null and so leads
                // to another autofocus round.
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(MaResult result) {
            super.onPostExecute(result);
            // No code found: clear begin and autofocus again, and that callback requests the next
            // frame.
            if (result == null) {
                begin = false;
                try {

                    camera.autoFocus(ScanDelegate.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                // The torch is switched off through the parameters while the camera is still
                // running, before the preview is stopped.
                if (isLight){
                    clickLight();
                }
                camera.stopPreview();
                // Left true so surfaceDestroyed still stops the preview.
                isPreview = true;
                beepManager.playBeepSoundAndVibrate();
                String text = result.getText();


                resultCode(text);

            }
        }
    }

    /**
     * Owns the camera's lifetime: it opens and starts the camera in surfaceCreated, then stops and
     * releases it in surfaceDestroyed.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        /**
         * First-try parameters keep the current preview size and ask for JPEG pictures at quality
         * 80. They set zoom level 3 only when smooth zoom is supported and the maximum zoom is
         * above 3.
         */
        Camera.Parameters setParams() {

            Camera.Parameters params = camera.getParameters();
            Camera.Size previewSize = params.getPreviewSize();
            int PreviewWidth = previewSize.width;
            int PreviewHeight = previewSize.height;

            params.setPreviewSize(PreviewWidth, PreviewHeight);

            params.setPictureFormat(ImageFormat.JPEG);
            params.setJpegQuality(80);

            List<Size> sizes = params.getSupportedPreviewSizes();
            sizes.size();

            int zoom = 3;
            if (params.isSmoothZoomSupported() && zoom < params.getMaxZoom()) {
                params.setZoom(zoom);
            }

            return params;
        }


        /**
         * Fallback parameters, used after setParams is refused, keep the same JPEG and zoom
         * settings. The preview size becomes the first supported size whose width is at most a
         * third of the current width. The current size is kept when the list has one entry or no
         * size qualifies.
         */
        Camera.Parameters setParamsB() {

            Camera.Parameters mParam = camera.getParameters();
            //获取当前预览尺寸
            Camera.Size sizeA = mParam.getPreviewSize();
            //设置格式
            mParam.setPictureFormat(ImageFormat.JPEG);
            //设置图片的质量
            mParam.setJpegQuality(80);
            int zoom = 3;
            if (mParam.isSmoothZoomSupported() && zoom < mParam.getMaxZoom()) {
                mParam.setZoom(zoom);
            }
            int PreviewWidth = sizeA.width;
            int PreviewHeight = sizeA.height;
            //获取当前设备支持的PreviewSize的List
            List<Size> sizeList = mParam.getSupportedPreviewSizes();
            //选择合适的预览尺寸
            if (sizeList.size() > 1) {

                for (Iterator<Size> itor = sizeList.iterator(); itor.hasNext(); ) {
                    Size cur = itor.next();
                    // Integer division: with a current width of 1920 the limit is 640, and with
                    // 1000 it is 333.
                    if (cur.width <= (PreviewWidth / 3)) {
                        PreviewWidth = cur.width;
                        PreviewHeight = cur.height;
                        break;
                    }
                }
            }
            //设置预览尺寸
            mParam.setPreviewSize(PreviewWidth, PreviewHeight);
            return mParam;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {

                camera = Camera.open();

                try {
                    // If the device refuses these parameters, the camera is released and reopened
                    // before setParamsB is tried; a failure there falls to the outer catch, so the
                    // preview never starts.
                    camera.setParameters(setParams());

                } catch (Exception ex) {
                    camera.release();
                    camera = null;
                    camera = Camera.open();
                    camera.setParameters(setParamsB());

                }
                // Rotates the on-screen preview a quarter turn for a portrait screen; the bytes
                // handed to onPreviewFrame keep the sensor orientation.
                camera.setDisplayOrientation(90);

                camera.setPreviewDisplay(mSurfaceView.getHolder());

                camera.startPreview();
                isPreview = true;

                // This first autofocus starts the focus-then-decode loop.
                camera.autoFocus(ScanDelegate.this);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                // The preview is stopped only if it was started, then the camera is released and
                // isPreview cleared for the next surfaceCreated.
                if (isPreview) {
                    camera.stopPreview();
                }
                camera.release();
                isPreview = false;
            }

        }
    }

    /**
     * Builds a square whose side is the smaller dimension and whose left edge is half the size
     * difference. For a 1280x720 preview: x = 280, side 720, giving Rect(280, 0, 1000, 720).
     */
    private Rect buildDefaultDecodeRegion(int width, int height) {
        int x = Math.abs((width - height) / 2);
        int y = 0;
        int wh = Math.min(width, height);
        // Rounds the side down to a multiple of 8, so 730 becomes 728.
        wh = (wh / 8) * 8;
        return new Rect(x, y, x + wh, y + wh);
    }

    public void bmClose() {
        // Releases the BeepManager created in initWidget.
        beepManager.close();
    }

    /**
     * Shows the matching icon and sets the torch or off flash mode on the given camera; any
     * exception, including one from a null camera, is only printed.
     */
    private void controlLight(Camera camera, boolean open) {
        try {
            mImgLight.setImageResource(open ? R.mipmap.icon_light_on : R.mipmap.icon_light_off);
            Camera.Parameters mParameters = camera.getParameters();
            mParameters.setFlashMode(open ? Camera.Parameters.FLASH_MODE_TORCH : Camera
                    .Parameters.FLASH_MODE_OFF);
            camera.setParameters(mParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clickLight(){

        // Passes the new state as !isLight, then stores it.
        controlLight(camera,!isLight);
        isLight = !isLight;
    }
    /**
     * A non-empty map opens SuccessActivity with request code 1. Otherwise scanning resumes after
     * a 3 second pause.
     */
    private void resultCode(final String code){
        // The token saved under key "token" is sent with the scanned text.
        String token = SharedPreferencesUtil.getString(getActivity(),"token");
        ApiManager.getInstance().getCodeinfo(token,code).subscribe(new HttpCallback() {
            // Set by every onSuccess call, so onFinish runs the fallback only when no answer came.
            private boolean answered;

            @Override
            public void onSuccess(Object object) {
                answered = true;
                System.out.println(object);
                // Unchecked cast: the body is taken as a map or null, and each of the four fields
                // goes through MapUtil.toString into the intent.
                Map<String,Object> codeInfo = (Map<String, Object>) object;
                if (codeInfo != null && !codeInfo.isEmpty()){
                    Intent intent = new Intent(getActivity(),SuccessActivity.class);
                    intent.putExtra("id",MapUtil.toString(codeInfo.get("id")));
                    intent.putExtra("typeid",MapUtil.toString(codeInfo.get("typeid")));
                    intent.putExtra("name",MapUtil.toString(codeInfo.get("name")));
                    intent.putExtra("color",MapUtil.toString(codeInfo.get("color")));
                    getActivity().startActivityForResult(intent,1);

                }else{
                    // Posted on the UI thread, which also stops and releases the camera.
                    mSurfaceView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                camera.startPreview();
                                isPreview = true;
                                // This task has no frame or camera set, so doInBackground fails
                                // and returns null; onPostExecute then clears begin and calls
                                // autoFocus, which restarts the frame loop.
                                mPreviewTask = new PreviewTask();
                                mPreviewTask.execute();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }, 3000);

                }
            }

            @Override
            public void onMessage(String msg) {

                // Server messages only show as a toast and do not count as an answer.
                toast(msg);
            }

            @Override
            public void onFinish() {
                // A failed or refused lookup resumes scanning like an unknown code.
                if (!answered) {
                    onSuccess(null);
                }
            }
        });
    }
}
