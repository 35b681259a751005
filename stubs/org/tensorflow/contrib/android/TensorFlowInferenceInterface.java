/*
 * Loads a GraphDef asset into a TensorFlow Java session; each run consumes the queued feeds, and
 * fetch reads that run's results.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt64;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for TensorFlow for Android's inference interface, whose native library is built for
 * Android only: it hands on to TensorFlow Java. The GraphDef comes from the app's assets (named
 * as file:///android_asset/...); feed, run and fetch work as there.
 */
public class TensorFlowInferenceInterface {

    private static final String ASSET_FILE_PREFIX = "file:///android_asset/";

    private final Session session;
    private final Map<String, Tensor> feeds = new LinkedHashMap<>();
    private Result outputs;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        String assetName = model.startsWith(ASSET_FILE_PREFIX) ? model.substring(ASSET_FILE_PREFIX.length()) : model;
        try (InputStream in = assetManager.open(assetName)) {
            Graph graph = new Graph();
            graph.importGraphDef(GraphDef.parseFrom(in));
            session = new Session(graph);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    public void feed(String inputName, float[] src, long... dims) {
        feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, true)));
    }

    public void run(String[] outputNames) {
        if (outputs != null) {
            outputs.close();
        }
        Session.Runner runner = session.runner();
        feeds.forEach(runner::feed);
        for (String outputName : outputNames) {
            runner.fetch(outputName);
        }
        try {
            outputs = runner.run();
        } finally {
            feeds.values().forEach(Tensor::close);
            feeds.clear();
        }
    }

    /**
     * Only long[] output exists here, cast to int64; the Android class also fetches into float,
     * int, double and byte arrays.
     */
    public void fetch(String outputName, long[] dst) {
        Tensor output = outputs.get(outputName)
                .orElseThrow(() -> new IllegalArgumentException("Node '" + outputName + "' was not fetched by run()"));
        ((TInt64) output).copyTo(DataBuffers.of(dst, false, false));
    }
}
