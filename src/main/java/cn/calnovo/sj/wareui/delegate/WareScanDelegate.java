/*
 * Runs a barcode and QR scanner on the Camera API, showing the preview in a SurfaceView. When the
 * surface is created the camera is opened, configured and started, and an autofocus is requested.
 * Each focus callback asks for one preview frame, and each frame goes to a fresh PreviewTask that
 * decodes it off the main thread with MaAnalyzeAPI. A failed decode requests another autofocus, so
 * the loop runs until a code is found. Then the preview stops, the torch goes off, a beep plays
 * and resultCode stores the code and shows a dialog to scan again or open WareInfoActivity.
 */
package cn.calnovo.sj.wareui.delegate;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.BeepManager;
import cn.calnovo.sj.dialog.WareScanDialog;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.CodeUtil;
import cn.calnovo.sj.wareui.WareInfoActivity;

import com.taobao.ma.analyze.api.MaAnalyzeAPI;
import com.taobao.ma.analyze.helper.MaAnalyzeHelper;
import com.taobao.ma.bar.parser.MaBarParSer;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.qr.parser.MaQrParSer;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("ALL")
public class WareScanDelegate extends BaseDelegate implements Camera.PreviewCallback, Camera.AutoFocusCallback {

    private SurfaceView mSurfaceView;
    private PreviewTask mPreviewTask;
    /**
     * Shared by the surface callback, each PreviewTask and the torch methods; it is only set once
     * the surface has been created.
     */
    private Camera camera;
    private boolean autoing = false;
    /**
     * Tells surfaceDestroyed whether stopPreview is needed before release.
     */
    private boolean isPreview = false;
    /**
     * Tracks the torch, so clickLight can toggle it and onPostExecute can turn it off.
     */
    private boolean isLight;
    private ImageView mImgLight;
    private BeepManager beepManager;

    public WareScanDelegate(){}

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_ware_scan;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // The screen title is passed in by whoever launches the activity.
        setTvString(R.id.tv_title, getActivity().getIntent().getStringExtra("title"));

        mSurfaceView = get(R.id.capture_preview);
        mImgLight = get(R.id.iv_light);

        // The camera is opened only when the surface exists, because the preview needs a display
        // holder.
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        mPreviewTask = new PreviewTask();

        beepManager = new BeepManager(getActivity());

    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The focus result is ignored; a single frame is requested unless the current task is
        // still decoding.
        if(!mPreviewTask.begin){
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        autoing = false;
        if(!mPreviewTask.begin){
            // An AsyncTask can run only once, so each frame gets a new task instance.
            mPreviewTask = new PreviewTask();
            mPreviewTask.mData = data;
            mPreviewTask.mCamera = camera;
            mPreviewTask.execute();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback{

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try{
                camera = Camera.open();
                try{
                    // If the first configuration is rejected, the camera is released and reopened,
                    // then setParamsB tries again with a smaller preview size.
                    camera.setParameters(setParams());
                }catch(Exception e){
                    camera.release();
                    camera = null;
                    camera = Camera.open();
                    camera.setParameters(setParamsB());
                }
                // Rotates the preview 90 degrees for a portrait screen.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(mSurfaceView.getHolder());
                camera.startPreview();
                isPreview=true;
                // Starts the focus, frame and decode loop.
                camera.autoFocus(WareScanDelegate.this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Stops the preview only if one was started, and always frees an opened camera.
            if(camera!=null) {
                if(isPreview) {
                    camera.stopPreview();
                }
                camera.release();
                isPreview=false;
            }
        }

        /**
         * Keeps the current preview size and asks for JPEG pictures at quality 80, plus zoom level
         * 3 when smooth zoom is supported and 3 is below the maximum.
         */
        Camera.Parameters setParams(){
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            int PreviewWidth = size.width;
            int PreviewHeight = size.height;
            parameters.setPreviewSize(PreviewWidth, PreviewHeight);
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(80);

            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            int sizeCount = previewSizes.size();
            int zoom = 3;
            if (parameters.isSmoothZoomSupported() && zoom < parameters.getMaxZoom()) {
                parameters.setZoom(zoom);
            }
            return parameters;
        }

        /**
         * Same settings as setParams, but it may pick a smaller preview size: the first supported
         * size whose width is at most a third of the current width.
         */
        Camera.Parameters setParamsB(){
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(80);

            int zoom = 3;
            if (parameters.isSmoothZoomSupported() && zoom < parameters.getMaxZoom()) {
                parameters.setZoom(zoom);
            }
            int PreviewWidth = size.width;
            int PreviewHeight = size.height;

            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            // With only one supported size there is nothing else to choose, so the current size
            // stays.
            if(sizeList.size() > 1) {
                Iterator<Camera.Size> itor = sizeList.iterator();
                while(itor.hasNext()) {
                    Camera.Size cur = itor.next();
                    // Example: a current width of 1920 gives a limit of 640, and the first size in
                    // list order with a width of 640 or less is taken, which need not be the
                    // largest one that fits.
                    if(cur.width <= PreviewWidth / 3){
                        PreviewWidth = cur.width;
                        PreviewHeight = cur.height;
                        break;
                    }
                }
            }
            parameters.setPreviewSize(PreviewWidth, PreviewHeight);
            return parameters;
        }
    }

    private class PreviewTask extends AsyncTask<Void, Void, MaResult> {

        private byte[] mData;
        private Camera mCamera;
        private boolean begin=false;

        @Override
        protected MaResult doInBackground(Void... arg0) {
            // Set once the work starts, so onAutoFocus and onPreviewFrame leave this task alone
            // until a failed result clears the flag.
            begin=true;
            MaResult result=null;
            try{
                Camera.Size size = mCamera.getParameters().getPreviewSize(); //获取预览大小
                // Both bar and QR parsers are registered on every run, before decoding.
                MaAnalyzeAPI.registerResultParser(new MaBarParSer());
                MaAnalyzeAPI.registerResultParser(new MaQrParSer());

                YuvImage yuvImage = MaAnalyzeHelper.buildYuvImage(mData, mCamera);

                Rect region = buildDefaultDecodeRegion(size.width, size.height);

                // Exceptions are caught above, so any failure arrives in onPostExecute as a null
                // result.
                result= MaAnalyzeAPI.decode(yuvImage, region);
            }catch(Exception e){
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(MaResult result){
            super.onPostExecute(result);
            // A task started from the dialog has no frame or camera set, so
            // mCamera.getParameters() throws, the result is null, and this branch restarts
            // autofocus; that is how the loop resumes after a scan.
            if(result == null) {
                begin = false;
                try {
                    camera.autoFocus(WareScanDelegate.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                //关闭闪光灯
                if (isLight) {
                    // Goes through clickLight, so isLight and the icon stay in step with the
                    // flash.
                    clickLight();
                }
                camera.stopPreview();
                // Kept true so surfaceDestroyed still stops the preview.
                isPreview = true;
                beepManager.playBeepSoundAndVibrate();//播放声音和震动
                // The decoded text is all that is passed on to resultCode.
                final String code = result.getText();

                resultCode(code);
            }
        }
    }

    //识别框
    private Rect buildDefaultDecodeRegion(int width, int height) {
        // Example: for a 1280x720 preview, x = 560 / 3 = 186 and len = 720, giving a square from
        // (186, 0) to (906, 720).
        int x = Math.abs((width - height) / 3);
        int y = 0;
        // The side is the shorter dimension rounded down to a multiple of 8, for example 722
        // becomes 720.
        int len = Math.min(width, height) / 8 * 8;
        return new Rect(x, y, x + len, y + len);
    }

    /**
     * Frees the beep player; the owning screen calls this when it closes.
     */
    public void bmClose() {
        beepManager.close();
    }

    private void controlLight(Camera camera, boolean isOpen) {
        try {
            // Errors from the camera are logged here and not rethrown.
            mImgLight.setImageResource(isOpen ? R.mipmap.icon_light_on : R.mipmap.icon_light_off);
            Camera.Parameters mParameters = camera.getParameters();
            mParameters.setFlashMode(isOpen ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(mParameters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clickLight() {
        // Passes the opposite of the current state, then stores that new state.
        controlLight(camera, !isLight);
        isLight = !isLight;
    }

    private void resultCode(String code) {

        //添加条码
        CodeUtil.addCode(code);

        // Both buttons restart the preview and the decode loop; only cancel also opens the detail
        // screen.
        WareScanDialog.newDialog()
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //开始扫描
                        try{
                            camera.startPreview();
                            isPreview = true;
                            mPreviewTask = new PreviewTask();
                            mPreviewTask.execute();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        //跳转至详情页
                        Intent intent = new Intent(getActivity(), WareInfoActivity.class);
                        // Forwards the shop id that the launching intent received.
                        intent.putExtra("shopid", getActivity().getIntent().getStringExtra("shopid"));
                        getActivity().startActivity(intent);

                    }
                }).setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开始扫描
                try{
                    camera.startPreview();
                    isPreview = true;
                    mPreviewTask = new PreviewTask();
                    mPreviewTask.execute();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).show(getActivity().getFragmentManager(),"ware sacn");

    }
}
