/*
 * Plain JUnit checks of IdentityCardNumber.fromId and RidUtils.calculateAge, with no Android
 * runtime. Parsing splits an 18-character number into its parts, and each kind of bad input fails
 * with its own IllegalArgumentException message.
 */
package com.talrator.mysdk.core.login.rid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class IdentityCardNumberTest {

    @Test
    public void splitsAValidNumberIntoItsParts() {
        IdentityCardNumber id = IdentityCardNumber.fromId("110105199003071239");
        assertEquals(110105, id.getAddressCode());
        assertEquals(19900307, id.getBirthday());
        assertEquals(123, id.getOrderCode());
        assertEquals('9', id.getChecksum());
    }

    @Test
    public void checksumTenIsXInEitherCase() {
        // A final X is accepted in upper or lower case, and getChecksum returns it as typed.
        assertEquals('X', IdentityCardNumber.fromId("11010519900307101X").getChecksum());
        assertEquals('x', IdentityCardNumber.fromId("11010519900307101x").getChecksum());
    }

    @Test
    public void rejectsWrongLengthFormatAndChecksum() {
        // Only 17 characters here, one short of the 18 that parse.
        assertEquals("Invalid length", assertThrows(IllegalArgumentException.class,
                () -> IdentityCardNumber.fromId("11010519900307123")).getMessage());
        // Right length, but an X before the last place gives Invalid format rather than a checksum
        // error.
        assertEquals("Invalid format", assertThrows(IllegalArgumentException.class,
                () -> IdentityCardNumber.fromId("1101051990030712X9")).getMessage());
        assertEquals("Incorrect checksum", assertThrows(IllegalArgumentException.class,
                () -> IdentityCardNumber.fromId("110105199003071238")).getMessage());
        assertEquals("Incorrect checksum", assertThrows(IllegalArgumentException.class,
                () -> IdentityCardNumber.fromId("110105199003071019")).getMessage());
    }

    @Test
    public void ageCountsABirthdayOnlyOnceItHasCome() {
        // For a birthday of 7 March 1990, the age is 36 on 7 March 2026. One day earlier, on 6
        // March, it is still 35, and on 28 February too. By 1 April it is 36.
        assertEquals(36, RidUtils.calculateAge("19900307", new GregorianCalendar(2026, Calendar.MARCH, 7)));
        assertEquals(35, RidUtils.calculateAge("19900307", new GregorianCalendar(2026, Calendar.MARCH, 6)));
        assertEquals(35, RidUtils.calculateAge("19900307", new GregorianCalendar(2026, Calendar.FEBRUARY, 28)));
        assertEquals(36, RidUtils.calculateAge("19900307", new GregorianCalendar(2026, Calendar.APRIL, 1)));
    }
}
