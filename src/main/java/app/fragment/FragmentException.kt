/*
 * Unchecked exception that carries a message and keeps the given t_2 value in fragment.
 */
package app.fragment

import L0.t_2

class FragmentException(val fragment: t_2, message: String?) : RuntimeException(message)
