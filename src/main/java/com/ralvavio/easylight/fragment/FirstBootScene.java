/*
 * Seeds the scene table with three bundled images the first time the app runs. The constructor
 * reads a shared-preference flag that defaults to true and, only when it is set, starts this
 * object on a new thread. run decodes each asset image, builds a Scene at position 0,0 with a
 * fixed colour and name chosen by its index, and inserts it. The flag is cleared only after all
 * three inserts; if anything throws first, the flag stays set and seeding runs again on the next
 * launch, while scenes already inserted remain.
 */
package com.ralvavio.easylight.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.Scene;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.db.SceneManager;
import com.ralvavio.easylight.utils.ImageUtils;
import com.ralvavio.easylight.utils.SPUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 首次开机时添加场景
 */
public class FirstBootScene implements Runnable {

    private Context mContext;
    private String[] imagesPath;
    private SceneManager mSceneManager;
    public FirstBootScene(Context context) {
        mContext = context;
        init();
    }

    private void init(){
        //判断是否是第一次开机
        boolean isFirstBoot = SPUtils.getInstance(mContext).getBoolean("key_first_boot", true);
        if(isFirstBoot){
            // The order of these names matters: run pairs index 0, 1 and 2 with the coral, dusk
            // and steppe colours and names.
            imagesPath = new String[]{"scene1.jpg", "scene2.jpg", "scene3.jpg"};
            mSceneManager = DaoUtils.getmSceneManagerInstance();
            new Thread(this).start();
        }
    }

    /**
     * 根据名称，获取assets目录下的图片对象
     * @param fileName
     * 文件名称
     * @return
     * Bitmap对象
     */
    private Bitmap getAssetsBitmap(String fileName){
        // Returns null if the asset cannot be opened or read; BitmapFactory.decodeStream also
        // returns null for data it cannot decode.
        Bitmap bitmap = null;
        try {
            InputStream inputStream = mContext.getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < imagesPath.length; i++) {
                Bitmap bitmap = getAssetsBitmap(imagesPath[i]);
                Scene scene = new Scene();
                scene.setX(0);
                scene.setY(0);
                //设置颜色和图片名
                switch (i){
                    case 0:
                        scene.setRgb(Color.rgb(255, 28, 134));
                        scene.setImageName(mContext.getResources().getString(R.string.scene_coral));
                        break;
                    case 1:
                        scene.setRgb(Color.rgb(255, 255, 0));
                        scene.setImageName(mContext.getResources().getString(R.string.scene_dusk));
                        break;
                    case 2:
                        scene.setImageName(mContext.getResources().getString(R.string.scene_steppe));
                        scene.setRgb(Color.rgb(0, 0, 255));
                        break;
                }
                scene.setImageData(ImageUtils.Bitmap2Bytes(bitmap));
                mSceneManager.insertObject(scene);
            }
            // Reached only if every scene was inserted without an exception, which is what makes
            // seeding happen once.
            SPUtils.getInstance(mContext).putBoolean("key_first_boot", false);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
}
