package oracle.pg.common.messages;

/**
 * Marker for the classes and interfaces that declare message constants; the constants themselves
 * are declared where they are used.
 */
public interface MesgConsts
{
} // interface MesgConsts
