// The platform's Bundle, declared for aidl (no SDK's framework.aidl in this build).
package android.os;

parcelable Bundle;
