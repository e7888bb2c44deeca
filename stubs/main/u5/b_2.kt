// Stand-in for a library class built by ShareFactory; plain, it keeps its kind.
package u5

class b_2(val kind: Int)
