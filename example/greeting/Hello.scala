/*
 * An instance whose toString returns a fixed greeting text.
 */
package greeting

class Hello {
  override def toString = "Hello from code compiled at run time"
}
