// Stand-in for the library's fragment class that FragmentException keeps.
package L0

open class t_2
