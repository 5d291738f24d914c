// The platform's Bitmap, declared for aidl (no SDK's framework.aidl in this build).
package android.graphics;

parcelable Bitmap;
