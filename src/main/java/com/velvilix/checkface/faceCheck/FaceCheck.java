package com.velvilix.checkface.faceCheck;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton wrapper over the HZFaceCheck native library; the HZ_ natives are instance methods
 * reached through getExample().
 */
public class FaceCheck{
    /**
     * Created eagerly during class initialization, which also runs the loadLibrary block, so the
     * native library is loaded before getExample can return.
     */
    private static FaceCheck fc = new FaceCheck();
    public static FaceCheck getExample(){
        return fc;
    }

    /**
     * Each copy thread adds one after its two assets; HZ_createDir blocks until the value is 2.
     */
    public volatile int count = 0;//所有资源移出完成的信号量

    static {
        // A missing or incompatible library throws UnsatisfiedLinkError here, and the class then
        // cannot be initialized.
        System.loadLibrary("HZFaceCheck");
    }

    /**
     * Copies the four model libraries from the APK assets into readPath on two threads, blocks
     * until both finish, then makes sure writePath exists. Both branches copy the same files; the
     * only difference is that a missing readPath is created first.
     */
    public void HZ_createDir(final String readPath, final String writePath, final Context context) {
        File file = new File(readPath);
        count = 0;
        if (!file.exists()) {
            file.mkdirs();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Assets are copied even when the files already exist in readPath, replacing
                    // their contents.
                    moveFile("libTHDetect_ko.so", readPath, context);
                    moveFile("libTHFeature_db60a_ko.so", readPath, context);
                    synchronized (FaceCheck.this) { count++; }
                }});
            t.start();
            Thread t2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    moveFile("libTHFacialPos_ko.so", readPath, context);
                    moveFile("libTHFaceLive_ko.so", readPath, context);
                    synchronized (FaceCheck.this) { count++; }
                }});
            t2.start();
            // Polls every 200 ms; an interrupt is only logged and the wait goes on.
            while (count!=2) {//资源移动完成后继续干活
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    moveFile("libTHDetect_ko.so", readPath, context);
                    moveFile("libTHFeature_db60a_ko.so", readPath, context);
                    synchronized (FaceCheck.this) { count++; }
                }});
            t.start();
            Thread t2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    moveFile("libTHFacialPos_ko.so", readPath, context);
                    moveFile("libTHFaceLive_ko.so", readPath, context);
                    synchronized (FaceCheck.this) { count++; }
                }});
            t2.start();
            while (count!=2) {//资源移动完成后继续干活
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The write directory is handled only after the copies; mkdirs also creates missing
        // parents.
        file = new File(writePath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 获得安装包中的资源，即算法库资源并部署
     * @param fileName 算法库名称
     * @param fileNewPath 算法库部署地址
     * @param context 上下文
     */
    private void moveFile(String fileName, String fileNewPath, Context context) {
        // Writes the asset to fileNewPath/fileName, so the directory must already exist;
        // HZ_createDir creates it before starting the threads.
        AssetManager assetManager = context.getAssets();
        try {
            // A failure while listing assets is only logged and does not stop the copy below.
            String[] list = assetManager.list("");
            System.out.println(list);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing asset throws IOException at open, which is only logged; no file is written, and
        // the calling thread still increments count. Both streams are closed on every path.
        try (InputStream is = assetManager.open(fileName)) {
            File file = new File(fileNewPath + "/" + fileName);
            if (!file.exists()) {
                file.createNewFile();

            }
            // Opening without append truncates an existing file, so every run fully replaces it.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Copies in chunks of up to 1024 bytes; a 2500-byte asset takes writes of 1024, 1024
                // and 452.
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
                fos.flush();//刷新缓冲区
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 算法库初始化
     * @param path SDK授权文件所在地址
     * @param thp 算法库算法资源2
     * @param thdw 图像宽
     * @param thdh 图像高
     * @param thdt 文件存放地址
     * @param channel 通道
     * @return -1：初始化失败，必须重新初始化
     */
    public native int HZ_Init(String path,String thp,int thdw,int thdh,String thdt,int channel);

    /**
     * 释放算法库
     */
    public native void HZ_Release();

    /**
     * 人脸捕获
     * @param format 图像格式
     * @param imgData 图像数组
     * @param imgWidth 图像宽
     * @param imgHeight 图像高
     * @param maxNum 最大捕捉数
     * @param faceInfo 人脸坐标
     * @param mode 是否是连拍模式NULL：连拍  IMAGE_COLOR_FORMAT_RGB32：单拍
     * @return 0：一个也没抓到 >0：抓到的个数
     */
    public native int HZ_CheckFace(short format, byte[] imgData, int imgWidth, int imgHeight, int maxNum, THFI_FacePos[] faceInfo,int angleTh1, int mode);

    /**
     * 获取人脸特征矩阵
     * @param imgData 图像数组
     * @param imgWidth 图像宽
     * @param imgHeight 图像高
     * @param nMaxFaceCount 最大捕捉数
     * @param faceInfo 人脸坐标
     * @param flag 成功返回0
     * @return 特征数
     */
    public native int HZ_GetFeatures(byte[] imgData, int imgWidth, int imgHeight, int nMaxFaceCount, THFI_FacePos faceInfo, byte[] flag);

    /**
     * 人脸比对，1：1 比较两个特征
     * @param face1 特征1
     * @param face2 特征2
     * @return 相似度
     */
    public native float HZ_FaceCompare(byte[] face1, byte[] face2);

    /**
     * 获取特征矩阵大小
     * @return -1：算法库未初始化
     */
    public native int HZ_GetFeaturesSize();

    /**
     * 喝水识别
     * @param format 图像格式
     * @param imgData 图像数组
     * @param imgWidth 图像宽
     * @param imgHeight 图像高
     * @param maxFaceCount 最大捕捉数
     * @param faceInfo 人脸坐标
     * @param mode 是否是连拍模式NULL：连拍  IMAGE_COLOR_FORMAT_RGB32：单拍
     * @return 特征数
     */
    public native int HZ_CheckFaceDraw(short format, byte[] imgData, int imgWidth, int imgHeight, RECT[] faceInfo,int maxFaceCount, int angleTh1, int angleTh2, int mode);

    /**
     * 活体检测
     * @param format 图像格式
     * @param imgData 图像数组
     * @param irImgData 图像数组2
     * @param imgWidth 图像宽
     * @param imgHeight 图像高
     * @param faceBox1 人脸坐标
     * @param faceBox2 人脸坐标2
     * @param width 人脸捕捉宽
     * @return 失败返回 -1
     */
    public native int HZ_CheckFaceLive(short format, byte[] imgData, byte[] irImgData, int imgWidth, int imgHeight,
                                       THFI_FacePos faceBox1,THFI_FacePos faceBox2, int width, float[] flag);

    /**
     * 活体检测
     * @param format 图像格式
     * @param imgData 图像数组
     * @param imgWidth 图像宽
     * @param imgHeight 图像高
     * @param faceBox1 人脸坐标
     * @param width 人脸捕捉宽
     * @param height 人脸捕捉高
     * @param distance 活体检测距离
     */
    public native int HZ_CheckFaceLive(short format, byte[] imgData, int imgWidth, int imgHeight,
                                       THFI_FacePos faceBox1, int width, int height, float[] distance);

    /**
     * 将特征保存到本地
     * @param name 特征名称
     */
    public native int  HZ_WriteToMemory(String name);

    /**
     * 将指定地址的特征加入待匹配内存
     * @param memoryAddress 内存地址
     * @param face 特征
     * @return 返回0表示成功，其他返回值含义请查阅文档。
     */
    public native int  HZ_AddToMemory(byte[] face,String memoryAddress);

    /**
     * 待匹配内存删除
     * @param memoryAddress 内存地址
     * @return 返回0表示成功，其他返回值含义请查阅文档。
     */
    public native int  HZ_RemoveFromMemory(String memoryAddress);

    /**
     * 人脸对比，1：N比对 输入一个人脸，与内存中所有人进行匹配 返回比对分数最高的名字
     * @param face 待比对特征
     * @param threshold 模型阈值
     * @return 比对到的名字，未比对到返回null
     */
    public native String HZ_MakeCompare(byte[] face ,float threshold);

    /**
     * 待匹配内存清空本地
     */
    public native  void HZ_ClearMemory();

    /**
     * 切换到另一块待匹配内存块
     * @return 返回0表示成功，其他返回值含义请查阅文档。
     */
    public  native  int HZ_SelectMemory();

    /**
     * 人脸特征列表,  Feature_HZ 1:N 内存比对
     * @param imgData 图像数据
     * @param imgWidth 图像宽
     * @param imgHeight 图像高
     * @param mode 图像模式
     * @param names 所有特征名称
     * @param threshold 相似度0.5~0.8
     * @param width 最大内存
     * @return 返回0表示成功，其他返回值含义请查阅文档。
     */
    public native int HZ_CheckFeatureLiveAll(byte[] imgData, int imgWidth, int imgHeight, int format, int mode,
                                             String[] names, float threshold, int width);

    /**
     * 人脸特征列表
     * @param imgData 图像数据
     * @param imgWidth 图像宽
     * @param imgHeight 图像高
     * @param mode 图像模式
     * @param names 所有特征名称
     * @param threshold 相似度0.5~0.8
     * @param maxNum 最大活体特征
     * @param Humanmode 内存回收的阈值
     * @return 返回0表示成功
     */
    public native int HZ_CheckFeatureLiveAll_HM(byte[]imgData,int imgWidth,int imgHeight,int format,int mode,
                                                String[] names,float threshold,int maxNum,int Humanmode);

    /**
     * 人脸特征列表 ，用于低帧率时处理的
     * @param imgData 图像数据
     * @param imgWidth 图像宽
     * @param imgHeight 图像高
     * @param mode 图像模式
     * @param names 所有特征名称
     * @param threshold 相似度0.5~0.8
     * @param maxNum 最大活体特征
     * @return 0：成功 其他值请看文档
     */
    public native int HZ_CheckFeatureLiveAll_FPS(byte[] imgData, int imgWidth, int imgHeight, int format, int mode,
                                                 String[] names, float threshold, int maxNum);

    /**
     * 人脸特征列表，双目识别
     * @param imgData 图像数据1
     * @param imgDataIR 图像数据2
     * @param imgWidth 图像宽1
     * @param imgWidthIR 图像宽2
     * @param imgHeight 图像高1
     * @param imgHeightIR 图像高2
     * @param names 所有特征名称
     * @param threshold 相似度0.5~0.8
     * @param maxNum 最大活特征
     * @return 0：成功 其他值请看文档
     */
    public native int HZ_CheckFeatureLiveIRAll(byte[] imgData, byte[] imgDataIR, int imgWidth, int imgWidthIR,
                                               int imgHeight, int imgHeightIR, String[] names, float threshold, int maxNum);
}
