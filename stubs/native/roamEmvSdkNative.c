/* Stand-in for the payment SDK's native library libroamEmvSdkNative: empty, so that
   System.loadLibrary("roamEmvSdkNative") succeeds; the SDK reaches its work through the
   Java stand-in com.alnolix.mpos.sdk.jni.NativeHelper in stubs/java. */
