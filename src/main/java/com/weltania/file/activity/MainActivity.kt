/*
 * Acts as a launcher trampoline: it opens the resolved document browser intent at this app's
 * documents provider root, or shows a failure toast if none resolves, then finishes with a fade-in
 * either way.
 */
package com.weltania.file.activity

import android.os.Bundle
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.weltania.file.ProviderResolver
import com.weltania.file.R

class MainActivity : AppCompatActivity() {

    private fun showToast(@StringRes res: Int) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = ProviderResolver.resolve(packageManager)
        if (intent != null) {
            // Root id "/" under the provider authority, with the root MIME type, points the
            // browser at that root.
            val uri = DocumentsContract.buildRootUri("com.weltania.file.documentsProvider", "/")
            intent.setDataAndType(uri, "vnd.android.document/root")
            startActivity(intent)
        } else {
            showToast(R.string.create_file_manager_failed)
        }

        overridePendingTransition(android.R.anim.fade_in, 0)
        finish()
    }
}
