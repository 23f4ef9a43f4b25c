/*
 * Manages the device-admin grant that lets the app lock the screen. One component name identifies
 * the receiver. An intent asks the user to activate it, and lockDeviceNow checks that admin is
 * active before calling lockNow.
 */
package com.example.ai

/**
 * Device-admin receiver that grants the permission required for
 * [android.app.admin.DevicePolicyManager.lockNow], used by the "Hey Neli lock my screen" command.
 */
class NeliDeviceAdminReceiver : android.app.admin.DeviceAdminReceiver() {
    companion object {
        /**
         * Built from the application context, so the admin checks and the enable intent always
         * name the same component.
         */
        fun componentName(context: android.content.Context): android.content.ComponentName =
            android.content.ComponentName(
                context.applicationContext,
                NeliDeviceAdminReceiver::class.java
            )

        /**
         * Returns false when the policy service is missing, when admin is not active, or when the
         * query throws.
         */
        fun isLockPermissionGranted(context: android.content.Context): Boolean {
            return try {
                val dpm = context.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE)
                        as? android.app.admin.DevicePolicyManager
                dpm?.isAdminActive(componentName(context)) == true
            } catch (_: Exception) {
                false
            }
        }

        /** Intent that shows the OS "Activate device admin?" dialog for Neli. */
        fun buildEnableAdminIntent(context: android.content.Context): android.content.Intent {
            return android.content.Intent(
                android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN
            ).apply {
                putExtra(
                    android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    componentName(context)
                )
                // This text appears in the system's activation dialog.
                putExtra(
                    android.app.admin.DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Allow Neli AI to lock your screen when you say \"Hey Neli lock my screen\"."
                )
            }
        }

        /**
         * Lock the device immediately using the granted admin permission.
         * Returns true if lockNow() was called, false if device admin is not active yet.
         */
        fun lockDeviceNow(context: android.content.Context): Boolean {
            return try {
                val dpm = context.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE)
                        // A missing policy service counts as not granted, not as an error.
                        as? android.app.admin.DevicePolicyManager ?: return false
                if (!dpm.isAdminActive(componentName(context))) return false
                // lockNow runs only after the admin check has passed, and any exception it throws
                // turns into false.
                dpm.lockNow()
                true
            } catch (_: Exception) {
                false
            }
        }
    }
}
