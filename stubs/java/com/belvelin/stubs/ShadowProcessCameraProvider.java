/*
 * Camera device stand-in for the host (Robolectric), not app code: there is no camera on the
 * JVM, so ProcessCameraProvider gives a provider at once, as a device with a camera would, and
 * binding use cases to a lifecycle does nothing. Like CameraX itself, it refuses when the
 * application supplies no CameraXConfig. Registered in src/test/resources/robolectric.properties.
 */
package com.belvelin.stubs;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
public class ShadowProcessCameraProvider {
    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (!(context.getApplicationContext() instanceof CameraXConfig.Provider))
            return Futures.immediateFailedFuture(new IllegalStateException("CameraX is not configured properly"));
        return Futures.immediateFuture(Shadow.newInstanceOf(ProcessCameraProvider.class));
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        return null;
    }

    @Implementation
    protected void unbindAll() {}
}
