/*
 * Runs a TensorFlow model from the app's assets on one feature row at a time. The static block
 * loads the native inference library when the class loads, the constructor opens the model, and
 * predict feeds the "input" node and reads a single long from "predict_android".
 */
package cn.seltaren.driverapp.sensor;

import android.content.res.AssetManager;
import android.util.Log;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

//TensorFlow模型分类器
public class Classifier {
    private static final String inputName = "input";
    private static final String outputName = "predict_android";


    TensorFlowInferenceInterface inferenceInterface;
    static{
        System.loadLibrary("tensorflow_inference");
        Log.e("tensorflow", "libtensorflow_inference.so库加载成功");
    }

    Classifier(AssetManager mgr, String modelFileName){
        //AssetManager mgr 加载 MODEL_FILE模型文件
        inferenceInterface = new TensorFlowInferenceInterface(mgr, modelFileName);
        Log.e("tf", "TensoFlow模型文件加载成功");
    }

    //预测函数
    public long predict(float[] stats){
        long[] result = new long[1];
        // stats is fed as a 1×54 tensor, so it must hold one row of 54 values.
        inferenceInterface.feed(inputName, stats, 1, 54);//把数组的传递给tensorflow的输入节点
        String[] outputNames = new String[] {outputName};
        inferenceInterface.run(outputNames);//开始进行运行训练好的模型,计算结果保存在Tensor
        inferenceInterface.fetch(outputName, result);//根据提供的节点名称,获取Tensor存储的相应的结果
        return result[0];
    }
}
