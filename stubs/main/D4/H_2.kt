// Stand-in for the secure-storage plugin's cipher settings: d the key cipher, e the storage cipher.
package D4

class H_2(val d: R4.a_2, val e: R4.c_2)
