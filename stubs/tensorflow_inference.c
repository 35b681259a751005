/*
 * Stand-in for TensorFlow for Android's native library, which is built for Android only.
 * Classifier loads "tensorflow_inference" before it builds its TensorFlowInferenceInterface; the
 * replacement in stubs/ hands on to TensorFlow Java, so this library holds nothing.
 */
