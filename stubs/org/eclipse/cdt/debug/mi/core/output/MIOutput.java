// Stand-in for CDT's MIOutput: GDB's whole answer to a command, its stream records and its result record.
package org.eclipse.cdt.debug.mi.core.output;

import java.util.ArrayList;
import java.util.List;

public class MIOutput {
	private final List<MIOOBRecord> oobRecords = new ArrayList<MIOOBRecord>();
	private MIResultRecord resultRecord;

	public MIOOBRecord[] getMIOOBRecords() {
		return oobRecords.toArray(new MIOOBRecord[0]);
	}

	public void addMIOOBRecord(MIOOBRecord record) {
		oobRecords.add(record);
	}

	public MIResultRecord getMIResultRecord() {
		return resultRecord;
	}

	public void setMIResultRecord(MIResultRecord record) {
		resultRecord = record;
	}
}
