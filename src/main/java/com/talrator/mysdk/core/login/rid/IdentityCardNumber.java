/*
 * Parses an 18-character identity number into address code, 8-digit birth date, order code and
 * check character. The only constructor calls verify first, which rejects wrong length, non-digit
 * format and a mod-11 checksum mismatch with IllegalArgumentException, so every instance holds a
 * number that passed all three checks.
 */
package com.talrator.mysdk.core.login.rid;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

/**
 * Identity card number verifier
 */
public class IdentityCardNumber {

    /**
     * Matches 17 digits followed by a digit or X/x; the digit groups have no captures and only add
     * up to 18 characters.
     */
    private final static Pattern pattern = Pattern.compile("\\d{3}\\d{3}\\d{4}\\d{2}\\d{2}\\d{3}[\\dXx]");

    private final int addressCode;
    private final int birthday;
    private final int orderCode;
    private final char checksum;

    /**
     * The substrings split at 0-6, 6-14, 14-17 and 17, and verify has already ensured these are
     * digits, so parseInt cannot fail.
     */
    public IdentityCardNumber(@NonNull final String idNumber) throws IllegalArgumentException {
        verify(idNumber);
        addressCode = Integer.parseInt(idNumber.substring(0, 6));
        birthday = Integer.parseInt(idNumber.substring(6, 14));
        orderCode = Integer.parseInt(idNumber.substring(14, 17));
        checksum = idNumber.charAt(17);
    }

    public int getAddressCode() {
        return addressCode;
    }

    public int getBirthday() {
        return birthday;
    }

    public int getOrderCode() {
        return orderCode;
    }

    public char getChecksum() {
        return checksum;
    }

    public static IdentityCardNumber fromId(@NonNull final String idNumber) throws IllegalArgumentException {
        return new IdentityCardNumber(idNumber);
    }

    private void verify(@NonNull final String idNumber) throws IllegalArgumentException {
        // The length is checked before the regex and the substring calls, so the slicing below
        // always has 18 characters to work with.
        if (idNumber.length() != 18) throw new IllegalArgumentException("Invalid length");
        if (!pattern.matcher(idNumber).matches()) throw new IllegalArgumentException("Invalid format");
        char actual = idNumber.charAt(idNumber.length() - 1);
        // A lowercase x is treated as X, matching the 'X' that calculateChecksum returns for a
        // value of 10.
        if (actual == 'x') actual = 'X';
        char expected = calculateChecksum(idNumber.substring(0, idNumber.length() - 1));
        if (actual != expected) throw new IllegalArgumentException("Incorrect checksum");
    }

    private char calculateChecksum(final String body) throws IllegalArgumentException {
        if (body.length() != 17) throw new IllegalArgumentException("Invalid length");
        final int[] numbers = asIntArray(body.toCharArray());
        // w starts at 18, so the weights run from 2^17 mod 11 = 7 for the first digit down to 2^1
        // mod 11 = 2 for the last.
        int w = numbers.length + 1;
        int sum = 0;
        for (int number : numbers) {
            sum += number * ((int) Math.pow(2, w - 1) % 11);
            w--;
        }
        // Example: for the body 10000000000000000 the sum is 1*7 = 7 and (12 - 7) % 11 = 5, giving
        // '5'; any sum with remainder 2 gives 10, which maps to 'X'.
        final int checkValue = (12 - sum % 11) % 11;
        return checkValue == 10 ? 'X' : Character.forDigit(checkValue, 10);
    }

    private int[] asIntArray(final char[] numbers) {
        final int[] arr = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            // The regex limits the body to digits, so each value is 0-9.
            arr[i] = Character.getNumericValue(numbers[i]);
        }
        return arr;
    }

    /**
     * Two numbers are equal when all four parsed fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IdentityCardNumber that = (IdentityCardNumber) o;

        if (addressCode != that.addressCode) return false;
        if (birthday != that.birthday) return false;
        if (orderCode != that.orderCode) return false;
        return checksum == that.checksum;
    }

    @Override
    public int hashCode() {
        int result = addressCode;
        result = 31 * result + birthday;
        result = 31 * result + orderCode;
        result = 31 * result + checksum;
        return result;
    }

    @Override
    public String toString() {
        return String.format("%d%d%d%s", addressCode, birthday, orderCode, checksum);
    }
}
