/*
 * Three element function kinds, with VALUES caching values() for lookup by index.
 */
package app.control;

public enum ElementFunction {
  ElementFunctionCustom,
  ElementFunctionDimmer,
  ElementFunctionTW;

  public static final ElementFunction VALUES[] = values();

  ElementFunction() {
  }
}
