/*
 * Declares an empty class with no fields or methods.
 */
package turbo.mail.util;

public class Constants
{
}
