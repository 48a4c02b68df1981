// Stand-in pentru lansatorul aplicației însoțitoare (nu e în acest depozit): cere doar permisiunea de microfon.
package ro.priveto.app

import android.Manifest
import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }
}
