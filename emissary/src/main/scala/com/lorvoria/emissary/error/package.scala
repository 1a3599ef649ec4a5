/*
 * Defines ErrorType as a plain String alias for the error package.
 */
package com.lorvoria.emissary

package object error {
  type ErrorType = String
}
