/*
 * An empty open Fragment subclass for other fragments to extend.
 */
package kb

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()
