/*
 * Checks three small utilities: the CPU count from MacOSSystemInfo, an IPv4 address to an int and
 * back, and what ClassUtil.invoke returns or throws.
 */
package syvitec.matrix.mobile.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import syvitec.matrix.mobile.system.license.manager.IPv4CIDR;
import syvitec.matrix.mobile.util.systeminfo.MacOSSystemInfo;

class UtilTest {

	@Test
	void macOSCpuNumberThroughSysctl() throws Exception {
		Process nproc = new ProcessBuilder("nproc").start();
		// The count from nproc is the expected value, so the test needs an nproc command on the
		// host.
		int processors = Integer.parseInt(new String(nproc.getInputStream().readAllBytes()).trim());
		assertEquals(processors, new MacOSSystemInfo("Mac OS X").getCPUNumber());
	}

	@Test
	void ipv4ToIntAndBack() {
		// One byte per octet, highest first: 0xC8 is 200, then 0x01, 0x02, 0x03; the int is
		// negative because its top bit is set.
		assertEquals(0xC8010203, IPv4CIDR.calcIPtoInt("200.1.2.3"));
		assertEquals("200.1.2.3", IPv4CIDR.getIPv4ByInt(0xC8010203));
	}

	@Test
	void classUtilInvoke() throws Exception {
		Class[] stringParam = { String.class };
		assertEquals(42, ClassUtil.invoke("java.lang.Integer", "parseInt", stringParam, null, new Object[] { "42" }));
		// A method name that doesn't exist gives null rather than an exception.
		assertNull(ClassUtil.invoke("java.lang.Integer", "noSuchMethod", stringParam, null, new Object[] { "42" }));
		// the invoked method's own exception, not the reflection wrapper
		assertThrows(NumberFormatException.class, () -> ClassUtil.invoke("java.lang.Integer", "parseInt", stringParam, null, new Object[] { "x" }));
	}
}
