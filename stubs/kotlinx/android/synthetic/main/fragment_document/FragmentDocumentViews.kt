// Stand-in for the accessors that the Kotlin Android Extensions compiler plugin made for
// layout fragment_document: each looks its view up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_document

import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.garnovan.duplicateremover.filecleaner.R

val Fragment.sort_by_name: ImageView get() = requireView().findViewById(R.id.sort_by_name)
val Fragment.sort_by_size: ImageView get() = requireView().findViewById(R.id.sort_by_size)
val Fragment.sort_by_content: ImageView get() = requireView().findViewById(R.id.sort_by_content)
