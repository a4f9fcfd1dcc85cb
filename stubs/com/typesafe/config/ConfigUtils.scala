// Stand-in for ConfigUtils, a helper that lives outside this project and can't be had here.
// It reads optional keys through the served Typesafe Config.
package com.typesafe.config

import scala.reflect.ClassTag

object ConfigUtils {

  /**
   * The value at key as a T (String, Boolean or Int), or None when the key is absent.
   */
  def eventuallyGet[T](config: Config, key: String)(implicit tag: ClassTag[T]): Option[T] =
    if (!config.hasPath(key)) None
    else Some((tag.runtimeClass match {
      case java.lang.Integer.TYPE => config.getInt(key)
      case java.lang.Boolean.TYPE => config.getBoolean(key)
      case _ => config.getString(key)
    }).asInstanceOf[T])
}
