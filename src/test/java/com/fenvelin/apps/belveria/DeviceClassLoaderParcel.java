/*
 * Shadows Parcel so that a creator looked up with the host's system class loader is found through
 * the loader that loaded Parcel, which matches what a device does.
 */
package com.fenvelin.apps.belveria;

import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcel;

/**
 * Test support: on a device, ClassLoader.getSystemClassLoader() loads the framework's classes
 * (the app reads a parcelled android.location.Location with it); under Robolectric it is the host
 * JVM's loader, whose android.location.Location is not the sandbox's. Parcels read with it use the
 * framework's loader here, as on a device. Add it with @Config(shadows = DeviceClassLoaderParcel.class).
 */
@Implements(Parcel.class)
public class DeviceClassLoaderParcel extends ShadowParcel {

	@Implementation
	@Override
	protected <T> Parcelable.Creator<T> readParcelableCreatorInternal(ClassLoader loader, Class<T> clazz) {
		// Only the system loader is swapped; any other loader, null included, passes to
		// ShadowParcel unchanged.
		if (loader == ClassLoader.getSystemClassLoader()) loader = Parcel.class.getClassLoader();
		return super.readParcelableCreatorInternal(loader, clazz);
	}
}
