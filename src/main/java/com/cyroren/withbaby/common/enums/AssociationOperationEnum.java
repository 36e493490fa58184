package com.cyroren.withbaby.common.enums;

/** Describes the different operations being performed during the complete association process. */
public enum AssociationOperationEnum {
  /**
   * Steps are listed in the order the association process performs them.
   */
  createContext,
  associationContextEnquiry,
  blindAssociationRequest,
  deviceAssociationRequest,
  fullDeviceAssociation
}
