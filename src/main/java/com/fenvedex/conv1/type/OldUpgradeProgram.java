package com.fenvedex.conv1.type;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldUtils;
import com.fenvedex.conv1.value.OldValue;

/**
 * Converts a record stored under an old class version into the field layout of the current version
 * of the same class.
 */
public final class OldUpgradeProgram {
	/** Type info instance of the old class. */
	public OldUserTypeInfo m_sourceTypeInfo;
	/** Type info instance of the new Class. */
	public OldUserTypeInfo m_targetTypeInfo;
	/** Program for upgrade.. */
	private Operation m_operationList;
	private RuntimeException m_upgradeException;

	public OldUpgradeProgram(OldUserTypeInfo oldTypeInfo) {
		try {
			prepareProgram(oldTypeInfo);
		} catch (RuntimeException rEx) {
			// The failure is kept so that every later upgrade call rethrows the same exception.
			m_upgradeException = rEx;
			throw rEx;
		}
	}

	/** 
	 *  Builds the operation list that maps the old persistent fields to the new ones.
	 */
	private void prepareProgram(OldUserTypeInfo oldTypeInfo) {
		OldTypeManager typeManager = oldTypeInfo.getTypeManager();
		String className = oldTypeInfo.getClassName();

		m_sourceTypeInfo = oldTypeInfo;
		// The target must resolve to a user type info; otherwise the cast or the clone below
		// fails.
		m_targetTypeInfo = (OldUserTypeInfo) typeManager.getTypeInfo(className, true);

		OldUserFieldInfo[] targetFields = m_targetTypeInfo.getFields().clone();
		int[] targetFieldIndexes = m_targetTypeInfo.getPersistentFieldIndexes();
		OldUserFieldInfo[] sourceFields = oldTypeInfo.getFields();
		int[] sourceFieldIndexes = oldTypeInfo.getPersistentFieldIndexes();
		// Target fields are visited from last to first and every operation is prepended. The
		// finished list therefore runs in target field order.
		nextTarget:
		for (int i = targetFieldIndexes.length; i-- > 0;) {
			OldUserFieldInfo targetField = targetFields[targetFieldIndexes[i]];
			String fieldName = targetField.getName();
			for (int j = sourceFieldIndexes.length; j-- > 0;) {
				OldUserFieldInfo sourceField = sourceFields[sourceFieldIndexes[j]];
				// Null source slots never match any target field.
				if (sourceField == null || !fieldName.equals(sourceField.getName())) {
					continue;
				}
				// compare the primitive kinds of both fields
				boolean isSourcePrimitive = sourceField.isPrimitiveOrString();
				boolean isTargetPrimitive = targetField.isPrimitiveOrString();
				// Two non-primitive fields are copied as raw bytes, so their encoded references
				// stay unchanged.
				if(!isSourcePrimitive && !isTargetPrimitive) { // force copy
					m_operationList = CopyOperation.construct(m_operationList, j);
					continue nextTarget; // next field is upgraded
				}
				if (isSourcePrimitive && isTargetPrimitive) {
					int sourceCode = sourceField.getPrimitiveCode();
					int targetCode = targetField.getPrimitiveCode();
					if (sourceCode == targetCode) { // copy as-is
						m_operationList = CopyOperation.construct(m_operationList, j);
						continue nextTarget; // next field is upgraded
					}
					// zero and boolean codes are not cast
					if (sourceCode != 0 && targetCode != 0 && sourceCode != 12 && targetCode != 12) {						
						m_operationList = CastingOperation.construct(m_operationList, j, sourceCode, targetCode);
						continue nextTarget; // next field is upgraded
					}
				}
				// The name matched but the kinds are incompatible, so no other source field is
				// tried.
				break;
			} // for each source field
			// no matching between the source and target fields 
			int targetCode = targetField.getPrimitiveCode();
			int length = 0;
			if (targetCode != 0) {
				length = OldUtils.getSize(targetCode);
			} 
			if (length == 0) {
				length = 1; // default size - 1 byte
			}
			m_operationList = ResetOperation.construct(m_operationList, length);
		} // for each target field
	} // prepareProgram(OldUserTypeInfo)

	public OldBuffer upgrade(OldBuffer buffer, boolean splitEntity) {
		if (m_upgradeException != null) {
			throw m_upgradeException;
		}
		OldBuffer outBuffer = new OldBuffer(256);

		OldUserTypeInfo oldTypeInfo = m_sourceTypeInfo;
		byte[] jumpCodes = oldTypeInfo.getJumpCodes();
		int fieldCount = jumpCodes.length;
		// The extra slot holds the end offset, so field k spans startIndexes[k + 1] -
		// startIndexes[k] bytes. For example, starts 0, 4, 9 with end 12 give field 1 a length of
		// 5.
		int[] startIndexes = new int[fieldCount + 1]; // one more position is requested
		if (splitEntity) {
			for (int i = 0; i < fieldCount; i++) {
				startIndexes[i] = buffer.getPos();
				buffer.jumpOnFieldValue(jumpCodes[i]);
			}
		} else {
			OldTypeManager typeManager = oldTypeInfo.getTypeManager();
			for (int i = 0; i < fieldCount; i++) {
				startIndexes[i] = buffer.getPos();
				// In an embedded object, fields with jump code -4 are skipped element by element
				// through the type manager.
				if (jumpCodes[i] != OldBuffer.JUMP_OBJECT) {
					buffer.jumpOnFieldValue(jumpCodes[i]);
				} else {
					typeManager.skipElement(buffer); 
				}
			}
		}
		startIndexes[fieldCount] = buffer.getPos(); // last position
		// execute operation one after another: copy fields or reset them
		Operation operation = m_operationList;
		while(operation != null) {
			operation.perform(buffer, outBuffer, startIndexes);
			operation = operation.m_next; // go to next one
		}
		// Casting operations move the position back into the record; the caller reads on after it.
		buffer.setPos(startIndexes[fieldCount]);
		return outBuffer;		
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Upgrade ").append(m_sourceTypeInfo.getClassName()); 
		sb.append(" #").append(m_sourceTypeInfo.getTypeId()); 
		sb.append("\r\n");
		Operation operation = m_operationList;
		while(operation != null) {
			sb.append(operation).append("\r\n");
			operation = operation.m_next; // go to next one
		}
		return sb.toString();
	}

	/** 
	 *  Each operation performs data transfer from the source field buffer to the target buffer; 
	 *  source-field positions are taken from the precomputed start indexes. 
	 */
	static abstract class Operation {
		Operation m_next;
		abstract void perform(OldBuffer buffer, OldBuffer outBuffer, int[] startIndexes);
	} // class Operation

	/** 
	 *  Copy a range of source fields as-is to the out buffer.
	 */
	static class CopyOperation extends Operation {
		/** Start field in the source fields. */
		private int m_fromSrcFieldIx;
		/** End field (exclusive) in the source fields. */
		private int m_toSrcFieldIx;

		static Operation construct(Operation operation, int sourceFieldIx) {
			if (operation instanceof CopyOperation) {
				CopyOperation copyOp = (CopyOperation) operation;
				// Operations are prepended, so the field just before the region extends it.
				if (copyOp.m_fromSrcFieldIx == sourceFieldIx + 1) {
					copyOp.m_fromSrcFieldIx--; // extend copy region
					return copyOp;
				}
			}
			CopyOperation copyOp = new CopyOperation();
			copyOp.m_fromSrcFieldIx = sourceFieldIx;
			copyOp.m_toSrcFieldIx = sourceFieldIx + 1;
			copyOp.m_next = operation;
			return copyOp;
		}

		void perform(OldBuffer buffer, OldBuffer outBuffer, int[] startIndexes) {
			// The copy uses absolute offsets, so position changes made by casting operations do
			// not affect it.
			int startIndex = startIndexes[m_fromSrcFieldIx];
			int length = startIndexes[m_toSrcFieldIx] - startIndex;
			outBuffer.writeByteArray(buffer.getData(), startIndex, length);
		}

		public String toString() {
			return "CopyOperation: SrcField #" + m_fromSrcFieldIx + " -> SrcField #" + m_toSrcFieldIx; 
		}
	} // CopyOperation

	/** 
	 *  Write a sequence of 0s to the out buffer - used when no correlation between old fields and new ones.
	 */
	static class ResetOperation extends Operation {
		/** Number of Zero bytes. */
		private int m_byteCount;

		static Operation construct(Operation operation, int byteCount) {
			if (operation instanceof ResetOperation) {
				ResetOperation resetOp = (ResetOperation) operation;
				// Adjacent resets merge; for example, 4 + 1 becomes one write of 5 zero bytes.
				resetOp.m_byteCount += byteCount; // extend reset region
				return resetOp;
			}
			ResetOperation resetOp = new ResetOperation();
			resetOp.m_byteCount = byteCount;
			resetOp.m_next = operation;
			return resetOp;
		}

		void perform(OldBuffer buffer, OldBuffer outBuffer, int[] startIndexes) {
			for (int i = m_byteCount; i-- > 0;) {
				outBuffer.writeByte((byte) 0); // write 0s
			}
		}

		public String toString() {
			return "ResetOperation: " + m_byteCount + " bytes"; 
		}
	} // class ResetOperation

	/** 
	 *  Make a cast of one primitive type to another. Exact copy is processed by copy operations.
	 */
	static class CastingOperation extends Operation {
		private int m_srcFieldIx;
		private OldValue m_srcValue;
		private OldValue m_tarValue;
		
		static Operation construct(Operation operation, int srcFieldIx, int srcCode, int tarCode) {
			CastingOperation castingOp = new CastingOperation();
			castingOp.m_srcFieldIx = srcFieldIx;
			castingOp.m_srcValue = OldValue.constructValue(srcCode);
			castingOp.m_tarValue = OldValue.constructValue(tarCode);
			castingOp.m_next = operation;
			return castingOp;
		}

		void perform(OldBuffer srcBuffer, OldBuffer outBuffer, int[] startIndexes) {
			// This moves the source buffer's position. The two value holders are reused on every
			// call.
			srcBuffer.setPos(startIndexes[m_srcFieldIx]); // go to the field of source fields
			m_srcValue.readFromBuffer(srcBuffer);
			m_tarValue.upgrade(m_srcValue, outBuffer);
		}

		public String toString() {
			return "CastingOperation: SrcField# " + m_srcFieldIx + " " + m_srcValue.getTypeCode() + " -> " + m_tarValue.getTypeCode(); 
		}
	} // class CastingOperation
	
} // class OldUpgradeProgram
