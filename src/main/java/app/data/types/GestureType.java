/*
 * Six gesture kinds as plain enum constants, with no data.
 */
package app.data.types;

public enum GestureType
{
    DoubleTap, Fling, LongPress, Scale, SingleTap, Translate
}
