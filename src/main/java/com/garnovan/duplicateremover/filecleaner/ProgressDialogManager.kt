/*
 * Holds one shared, indeterminate spinner dialog. Callers take the shared manager from
 * getInstance, show the dialog with a message and a cancel flag, then hide it. Any exception while
 * showing or hiding is logged and not thrown.
 */
package com.garnovan.duplicateremover.filecleaner

import android.app.ProgressDialog
import android.content.Context
import android.util.Log

class ProgressDialogManager {
    private var progressDialog: ProgressDialog? = null

    companion object {
        private var manager: ProgressDialogManager? = null
            get() {
                if (field == null) {
                    field = ProgressDialogManager()
                }
                return field
            }

        fun getInstance(): ProgressDialogManager {
            return manager!!
        }
    }

    fun setInstanceNull() {
        manager = null
    }

    fun showProgressDialog(context: Context,message:String,cancelable:Boolean) {
        try {
            // Only one dialog is held: the one shown before is dismissed first, so none is left
            // behind when hideProgressDialog reaches the newest.
            hideProgressDialog()
            progressDialog = ProgressDialog(context)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setMessage(message)
            progressDialog!!.setCancelable(cancelable)
            progressDialog!!.show()
        } catch (e: Exception) {
            Log.e("ProgressDialog",e.message)
        }
    }

    fun hideProgressDialog() {
        try {
            // Skips a dialog that is null or already hidden. The reference is kept after dismiss.
            if (progressDialog != null) if (progressDialog!!.isShowing) progressDialog!!.dismiss()
        } catch (e: Exception) {
            Log.e("ProgressDialog",e.message)
        }
    }


}
