// Stand-in for the DataLock secure drive, a Bluetooth LE device that can't be had here. Written for
// this project's tests and start: pure Java, it keeps the drive's state and answers the app's writes
// as the app's commands expect, with the server side of the SRP-6a handshake computed for real.
package com.renranor.standin.drive;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The drive's state and protocol. {@link #onWrite} takes one write to one of the five
 * characteristics of the drive service and returns the notifications the drive sends for it.
 * Plain requests are answered on {@link #STATUS}, secure ones on {@link #SECURE_STATUS}; a
 * command that changes the blank or locked state (unlock, lock, the admin password set on a blank
 * drive, factory reset) also pushes a status frame on {@link #STATUS} after its answer, as a drive
 * whose status characteristic notifies does. Responses are plaintext.
 * All methods are synchronized: the app writes from background threads.
 */
public class StandInDrive {

    /** Characteristic indexes inside the drive service. */
    public static final int COMMAND = 0, STATUS = 1, SECURE_COMMAND = 2, SECURE_STATUS = 3, MAX_PATH_LOSS = 4;

    /** Result codes. */
    private static final int OK = 0, FAILED = 2, INVALID_PARAMETER = 3, INVALID_CREDENTIALS = 4,
            INVALID_SECURE_PARAMETER = 5, INVALID_SECURE_FINALIZATION = 6, SECURE_REQUIRED = 7,
            ADMIN_REQUIRED = 9;

    /** One notification: the characteristic it goes out on and its value (4..20 bytes). */
    public static final class Frame {
        public final int channel;
        public final byte[] value;

        Frame(int channel, byte[] value) {
            if (value.length < 4 || value.length > 20) {
                throw new IllegalStateException("frame length " + value.length);
            }
            this.channel = channel;
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(channel == STATUS ? "status:" : "secure status:");
            for (byte b : value) sb.append(String.format(" %02X", b & 0xFF));
            return sb.toString();
        }
    }

    // ---- SRP-6a, RFC 5054 1024-bit group, SHA-256 ----
    private static final BigInteger N = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B48"
                    + "13D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B"
                    + "297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2F"
                    + "C0EB06E3", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K_MULTIPLIER = new BigInteger(1, sha256(pad(N), pad(G)));
    /** |PAD(A) || M1|, and the part of it that comes in the 17 appends. */
    private static final int AM1_LENGTH = 160, AM1_HEAD = 152;
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- identity ----
    private final String deviceId, serial, macAddress, advertisedName;
    private final byte[] salt = new byte[8];
    private final BigInteger verifier;
    private final String firmware = "1.0.0";
    private final String packageDescription = "0";

    // ---- provisioning state ----
    private String name = "", adminPassword, userPassword, selfDestructPin, recoveryPin;
    private int inactivityMinutes, appData, keypadCounter, dekPurgeDelay, stepAway, maxPathLoss;
    private boolean readOnly, remoteEnforced, blank = true;
    private boolean unlocked, authenticated, adminAuthenticated;
    private int wrongPasswordCounter = 10;

    // ---- handshake and session ----
    private BigInteger b, B;
    /** Served by `12 oo` reads: 08 || salt || PAD(B) after `29`, M2 after `2A`. */
    private byte[] longBuffer = new byte[0];
    /** X: the 9-byte payloads of the plain `11` appends. */
    private final ByteArrayOutputStream am1 = new ByteArrayOutputStream();
    /** Master secret of the session; null = no session. */
    private byte[] sessionKey;
    private int keyIndex, lastCommandCounter, responseCounter;
    private final byte[] sessionId = new byte[8];
    /** Name head from a secure `11`, put in front of the next `1B`. */
    private byte[] nameHead = new byte[0];

    /**
     * A blank drive.
     *
     * @param deviceId 8 ASCII characters; the SRP password, printed on the drive
     * @param serial   ASCII serial number; the app sends one of 16 or more characters back as the
     *                 name in two chunks
     */
    public StandInDrive(String deviceId, String serial, String macAddress, String advertisedName) {
        if (deviceId == null || deviceId.length() != 8 || !StandardCharsets.US_ASCII.newEncoder().canEncode(deviceId)) {
            throw new IllegalArgumentException("device ID must be 8 ASCII characters");
        }
        this.deviceId = deviceId;
        this.serial = serial;
        this.macAddress = macAddress;
        this.advertisedName = advertisedName;
        RANDOM.nextBytes(salt);
        verifier = G.modPow(x(salt, deviceId), N);
    }

    /** A blank drive with a serial, MAC address and advertised name derived from the device ID. */
    public static StandInDrive blank(String deviceId) {
        int h = deviceId.hashCode();
        String mac = String.format("DA:7A:%02X:%02X:%02X:%02X", (h >>> 24) & 0xFF, (h >>> 16) & 0xFF, (h >>> 8) & 0xFF, h & 0xFF);
        return new StandInDrive(deviceId, "SN" + deviceId, mac, "DataLock");
    }

    /** A provisioned, locked drive: admin password set, not blank, named after its serial. */
    public static StandInDrive provisionedLocked(String deviceId, String adminPassword) {
        return blank(deviceId).provision(adminPassword);
    }

    /** Makes this blank drive a provisioned, locked one, as {@link #provisionedLocked} gives. */
    public synchronized StandInDrive provision(String adminPassword) {
        this.adminPassword = adminPassword;
        blank = false;
        name = serial;
        return this;
    }

    /** Turns on the drive's remote-management flag, as a drive provisioned in that mode has it. */
    public synchronized StandInDrive enforceRemoteManagement() {
        remoteEnforced = true;
        return this;
    }

    /**
     * Takes one write and returns the drive's notifications for it, in order.
     *
     * @param charIndex {@link #COMMAND}, {@link #SECURE_COMMAND} or {@link #MAX_PATH_LOSS}
     */
    public synchronized List<Frame> onWrite(int charIndex, byte[] value) {
        List<Frame> out = new ArrayList<>();
        if (value == null || value.length == 0) return out;
        if (charIndex == COMMAND) {
            out.add(plainCommand(value));
        } else if (charIndex == SECURE_COMMAND) {
            secureCommand(value, out);
        } else if (charIndex == MAX_PATH_LOSS) {
            maxPathLoss = value[0] & 0xFF; // acknowledged by the write response only
        }
        return out;
    }

    // ---- plain command characteristic: the handshake and the open queries ----

    private Frame plainCommand(byte[] w) {
        int op = w[0] & 0xFF;
        switch (op) {
            case 0x32:
                return frame(STATUS, op, OK, 0, ascii(packageDescription));
            case 0x54:
                return is(w, 0x54, 0x02) ? frame(STATUS, op, OK, 0, ascii(firmware)) : frame(STATUS, op, INVALID_PARAMETER, 0);
            case 0x14:
                return frame(STATUS, op, OK, 0, ascii(deviceId));
            case 0x29:
                return is(w, 0x29, 0x2A, 0x06) ? secureStart() : frame(STATUS, op, INVALID_PARAMETER, 0);
            case 0x12:
                if (w.length != 2) return frame(STATUS, op, INVALID_PARAMETER, 0);
                int from = Math.min(w[1] & 0xFF, longBuffer.length);
                return frame(STATUS, op, OK, 0, Arrays.copyOfRange(longBuffer, from, Math.min(from + 16, longBuffer.length)));
            case 0x11:
                if (w.length != 10) return frame(STATUS, op, INVALID_PARAMETER, 0);
                am1.write(w, 1, 9);
                return status(STATUS, op, OK);
            case 0x2A:
                return secureFinish(w);
            case 0x2C:
                if (sessionKey == null) return frame(STATUS, op, SECURE_REQUIRED, 0);
                byte[] q = new byte[5 + 8];
                q[0] = 0x01;
                q[1] = bcd(keyIndex);
                q[3] = bcd(responseCounter);
                q[4] = bcd(lastCommandCounter);
                System.arraycopy(sessionId, 0, q, 5, 8);
                return frame(STATUS, op, OK, 0, q);
            case 0x13: case 0x1D: case 0x1E:
                return sessionCommand(STATUS, w, new ArrayList<>());
            default:
                return frame(STATUS, op, SECURE_REQUIRED, 0);
        }
    }

    /** `29 2A 06`: new b and B; the long buffer becomes 08 || salt || PAD(B). */
    private Frame secureStart() {
        adminAuthenticated = authenticated = unlocked = false;
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        b = new BigInteger(1, random);
        B = K_MULTIPLIER.multiply(verifier).add(G.modPow(b, N)).mod(N);
        longBuffer = concat(new byte[]{8}, salt, pad(B));
        am1.reset();
        return frame(STATUS, 0x29, OK, 0x01, Arrays.copyOf(longBuffer, 16));
    }

    /** `2A` + AM1[152..160): checks M1, answers M2 and starts the session. */
    private Frame secureFinish(byte[] w) {
        byte[] x = am1.toByteArray();
        am1.reset();
        if (w.length != 9 || B == null || x.length < AM1_HEAD) {
            return status(STATUS, 0x2A, INVALID_SECURE_FINALIZATION);
        }
        byte[] am = concat(Arrays.copyOf(x, AM1_HEAD), Arrays.copyOfRange(w, 1, 9));
        byte[] aBytes = Arrays.copyOf(am, 128), m1 = Arrays.copyOfRange(am, 128, AM1_LENGTH);
        BigInteger a = new BigInteger(1, aBytes);
        if (a.mod(N).signum() == 0) {
            return status(STATUS, 0x2A, INVALID_SECURE_FINALIZATION);
        }
        BigInteger u = new BigInteger(1, sha256(pad(a), pad(B)));
        BigInteger premaster = a.multiply(verifier.modPow(u, N)).modPow(b, N);
        byte[] k = sha256(pad(premaster));
        if (!MessageDigest.isEqual(m1, sha256(pad(a), pad(B), k))) {
            return status(STATUS, 0x2A, INVALID_SECURE_FINALIZATION);
        }
        longBuffer = sha256(pad(a), m1, k);
        b = B = null;
        sessionKey = k;
        keyIndex = lastCommandCounter = responseCounter = 0;
        RANDOM.nextBytes(sessionId);
        return frame(STATUS, 0x2A, OK, 0x01, Arrays.copyOf(longBuffer, 16));
    }

    // ---- secure command characteristic ----

    /** W = (byte) counter || AES-128-CTR(CMD key of the key index, counter, plaintext). */
    private void secureCommand(byte[] w, List<Frame> out) {
        if (sessionKey == null) {
            out.add(frame(SECURE_STATUS, 0, SECURE_REQUIRED, 0));
            return;
        }
        // The full counter is the next value after the last one whose low byte is w[0].
        int counter = lastCommandCounter + 1 + (((w[0] & 0xFF) - (lastCommandCounter + 1)) & 0xFF);
        if (counter - lastCommandCounter > 128 || w.length < 2) {
            out.add(frame(SECURE_STATUS, 0, INVALID_SECURE_PARAMETER, 0));
            return;
        }
        byte[] p = ctr(sessionKeyIv("CMD", keyIndex), counter, Arrays.copyOfRange(w, 1, w.length));
        lastCommandCounter = counter;
        if ((p[0] & 0xFF) == 0x11) { // name head, kept for the next `1B`
            int len = p.length;
            while (len > 1 && p[len - 1] == 0) len--;
            nameHead = Arrays.copyOfRange(p, 1, len);
            out.add(status(SECURE_STATUS, 0x11, OK));
        } else {
            out.add(sessionCommand(SECURE_STATUS, p, out));
        }
    }

    /** The commands after the handshake; a state change adds the answer to {@code out} first. */
    private Frame sessionCommand(int ch, byte[] p, List<Frame> out) {
        int op = p[0] & 0xFF;
        int role = p.length > 1 ? p[1] & 0xFF : -1;
        String arg = p.length > 2 ? new String(p, 2, p.length - 2, StandardCharsets.UTF_8) : "";
        switch (op) {
            case 0x15:
                if (p.length != 2 || (role != '0' && role != '1')) return frame(ch, op, INVALID_PARAMETER, 0);
                boolean set = (role == '0' ? adminPassword : userPassword) != null;
                return frame(ch, op, OK, 0, new byte[]{(byte) role, (byte) (set ? 0x80 : 0), (byte) wrongPasswordCounter});
            case 0x31:
                byte[] s = ascii(serial);
                return frame(ch, op, OK, s.length > 16 ? 0x01 : 0, Arrays.copyOf(s, Math.min(16, s.length)));
            case 0x52:
                byte[] s2 = ascii(serial);
                return frame(ch, op, OK, 0, Arrays.copyOfRange(s2, Math.min(16, s2.length), s2.length));
            case 0x1A:
                if (role == '0') {
                    if (!blank && !adminAuthenticated) return status(ch, op, ADMIN_REQUIRED);
                    boolean wasBlank = blank;
                    adminPassword = arg;
                    blank = false;
                    adminAuthenticated = false;
                    if (wasBlank) return pushAfter(status(ch, op, OK), out);
                } else if (role == '1') {
                    userPassword = arg;
                } else if (role == 'Z') {
                    selfDestructPin = arg;
                } else if (role == 'A') {
                    recoveryPin = arg;
                } else {
                    return frame(ch, op, INVALID_PARAMETER, 0);
                }
                return status(ch, op, OK);
            case 0x17:
                if (role != '0' && role != '1') return frame(ch, op, INVALID_PARAMETER, 0);
                if (!arg.equals(role == '0' ? adminPassword : userPassword)) {
                    wrongPasswordCounter = Math.max(0, wrongPasswordCounter - 1);
                    return status(ch, op, INVALID_CREDENTIALS);
                }
                unlocked = authenticated = true;
                if (role == '0') adminAuthenticated = true;
                return pushAfter(status(ch, op, OK), out);
            case 0x16:
                if (role != '0' && role != '1') return frame(ch, op, INVALID_PARAMETER, 0);
                if (!arg.equals(role == '0' ? adminPassword : userPassword)) return status(ch, op, INVALID_CREDENTIALS);
                authenticated = true;
                return status(ch, op, OK);
            case 0x21:
                if (p.length != 2 || role > 1) return frame(ch, op, INVALID_PARAMETER, 0);
                if (!adminAuthenticated) return status(ch, op, ADMIN_REQUIRED);
                remoteEnforced = role == 1;
                return status(ch, op, OK);
            case 0x1B:
                name = new String(concat(nameHead, Arrays.copyOfRange(p, 1, p.length)), StandardCharsets.UTF_8);
                nameHead = new byte[0];
                return status(ch, op, OK);
            case 0x1D: case 0x1F: case 0x23:
                if (p.length != 2) return frame(ch, op, INVALID_PARAMETER, 0);
                if (op == 0x1D) inactivityMinutes = role;
                else if (op == 0x1F) readOnly = role != 0;
                else appData = role;
                return status(ch, op, OK);
            case 0x34: case 0x35: case 0x2E:
                if (p.length != 3) return frame(ch, op, INVALID_PARAMETER, 0);
                int v = (short) (((p[1] & 0xFF) << 8) | (p[2] & 0xFF)); // ffff = -1 ("never")
                if (op == 0x34) keypadCounter = v;
                else if (op == 0x35) dekPurgeDelay = v;
                else stepAway = v;
                return status(ch, op, OK);
            case 0x1E:
                if (p.length != 2 || role != 0x31) return frame(ch, op, INVALID_PARAMETER, 0);
                return frame(ch, op, OK, 0, new byte[]{0, 0, 0, (byte) inactivityMinutes});
            case 0x28:
                if (!new String(p, 1, p.length - 1, StandardCharsets.UTF_8).equals(deviceId)) return status(ch, op, FAILED);
                factoryReset();
                return pushAfter(status(ch, op, OK), out);
            case 0x18:
                unlocked = authenticated = false;
                return pushAfter(status(ch, op, OK), out);
            case 0x13: case 0x19: case 0x24: case 0x26: case 0x27: case 0x33:
                return status(ch, op, OK); // accepted; the app has no listener for these
            default:
                return frame(ch, op, INVALID_PARAMETER, 0);
        }
    }

    /** Adds the answer to {@code out} and returns the status push that goes after it. */
    private Frame pushAfter(Frame answer, List<Frame> out) {
        out.add(answer);
        return status(STATUS, 0x10, OK);
    }

    /** Clears passwords, PINs, name and settings; the device ID, salt and session stay. */
    private void factoryReset() {
        name = "";
        adminPassword = userPassword = selfDestructPin = recoveryPin = null;
        inactivityMinutes = appData = keypadCounter = dekPurgeDelay = stepAway = 0;
        readOnly = remoteEnforced = false;
        blank = true;
        unlocked = authenticated = adminAuthenticated = false;
        wrongPasswordCounter = 10;
    }

    // ---- frames ----

    /** F: authenticated 0x40, unlocked 0x30 (DEK unwrapped + unlocked), connected 0x08. */
    private int flags() {
        return (authenticated ? 0x40 : 0) | (unlocked ? 0x30 : 0) | 0x08;
    }

    /** O: read-only 0x80, inactivity timeout 0x40, blank 0x02, remote management enforced 0x01. */
    private int options() {
        return (readOnly ? 0x80 : 0) | (inactivityMinutes > 0 ? 0x40 : 0) | (blank ? 0x02 : 0) | (remoteEnforced ? 0x01 : 0);
    }

    /** op result F|more O payload. */
    private Frame frame(int channel, int op, int result, int more, byte... payload) {
        byte[] header = {(byte) op, (byte) result, (byte) (flags() | more), (byte) options()};
        return new Frame(channel, concat(header, payload));
    }

    /** The 7-byte status frame op result F O 00 00 wc. */
    private Frame status(int channel, int op, int result) {
        return frame(channel, op, result, 0, (byte) 0, (byte) 0, (byte) wrongPasswordCounter);
    }

    // ---- crypto ----

    /** x = H(salt || H("*:" || device ID)). */
    private static BigInteger x(byte[] salt, String password) {
        return new BigInteger(1, sha256(salt, sha256(("*:" + password).getBytes(StandardCharsets.UTF_8))));
    }

    /** HMAC-SHA256(K, label || idx): key = bytes 0..16, IV = bytes 16..32. */
    private byte[] sessionKeyIv(String label, int idx) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sessionKey, "HmacSHA256"));
            mac.update(label.getBytes(StandardCharsets.US_ASCII));
            mac.update((byte) idx);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-128-CTR from iv[0..8) || (iv[8..12) XOR BE32(counter)) || 00000000; its own inverse. */
    private static byte[] ctr(byte[] keyIv, int counter, byte[] data) {
        byte[] nonce = Arrays.copyOfRange(keyIv, 16, 32);
        for (int i = 0; i < 4; i++) nonce[8 + i] ^= (byte) (counter >>> (24 - 8 * i));
        Arrays.fill(nonce, 12, 16, (byte) 0);
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 16, "AES"), new IvParameterSpec(nonce));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Big-endian, left-padded to 128 bytes. */
    private static byte[] pad(BigInteger v) {
        byte[] raw = v.toByteArray();
        int skip = raw.length > 128 ? raw.length - 128 : 0;
        byte[] out = new byte[128];
        System.arraycopy(raw, skip, out, 128 - (raw.length - skip), raw.length - skip);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Counters go out as BCD, 00..99 (the app parses them as decimal). */
    private static byte bcd(int v) {
        v %= 100;
        return (byte) ((v / 10) << 4 | v % 10);
    }

    private static boolean is(byte[] w, int... expected) {
        if (w.length != expected.length) return false;
        for (int i = 0; i < w.length; i++) if ((w[i] & 0xFF) != expected[i]) return false;
        return true;
    }

    // ---- getters for tests ----

    public synchronized String getDeviceId() { return deviceId; }
    public synchronized String getSerial() { return serial; }
    public synchronized String getMacAddress() { return macAddress; }
    public synchronized String getAdvertisedName() { return advertisedName; }
    public synchronized String getName() { return name; }
    public synchronized String getAdminPassword() { return adminPassword; }
    public synchronized String getUserPassword() { return userPassword; }
    public synchronized String getSelfDestructPin() { return selfDestructPin; }
    public synchronized String getRecoveryPin() { return recoveryPin; }
    public synchronized int getInactivityMinutes() { return inactivityMinutes; }
    public synchronized boolean isReadOnly() { return readOnly; }
    public synchronized int getAppData() { return appData; }
    public synchronized int getKeypadCounter() { return keypadCounter; }
    public synchronized int getDekPurgeDelay() { return dekPurgeDelay; }
    public synchronized int getStepAway() { return stepAway; }
    public synchronized int getMaxPathLoss() { return maxPathLoss; }
    public synchronized boolean isRemoteEnforced() { return remoteEnforced; }
    public synchronized boolean isBlank() { return blank; }
    public synchronized boolean isLocked() { return !unlocked; }
    public synchronized boolean isAuthenticated() { return authenticated; }
    public synchronized boolean isAdminAuthenticated() { return adminAuthenticated; }
    public synchronized int getWrongPasswordCounter() { return wrongPasswordCounter; }
    public synchronized boolean hasSession() { return sessionKey != null; }
    public synchronized int getLastCommandCounter() { return lastCommandCounter; }
}
