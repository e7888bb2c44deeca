// Stand-in for a library class built by ShareFactory; plain, it keeps its kind.
package n5

class r_2(val kind: Int)
