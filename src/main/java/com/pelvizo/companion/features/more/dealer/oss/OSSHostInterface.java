package com.pelvizo.companion.features.more.dealer.oss;

import android.content.DialogInterface;

import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSBookApptRequest;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.util.Date;

/**
 * Host of the OSS booking flow: switches between the steps and holds the appointment being built,
 * so the fragments share one state.
 */
public interface OSSHostInterface {

  /**
   * Change the visible fragment to this fragment.
   */
  void showDateFragment();

  /**
   * Change the visible fragment to this fragment.
   */
  void showNonValidAccountFragment();

  /**
   * Change the visible fragment to this fragment.
   */
  void showNonValidVINFragment();

  /**
   * Change the visible fragment to this fragment.
   */
  void showNonValidAccountIdentifyFragment();

  /**
   * Change the visible fragment to this fragment.
   */
  void showAccountDetailsFragment();

  /**
   * Change the visible fragment to this fragment.
   */
  void showServicesFragment();

  /**
   * Change the visible fragment to this fragment.
   */
  void showConfirmationFragment();

  /**
   * Get the appointment date.
   */
  Date getApptDate();

  /**
   * Returns null until a summary is stored; the services screen then keeps the summary it already
   * has.
   */
  OSSServicesPriceSummary getApptRequestedServicesSummary();

  /**
   * Returns null until services are stored; the services screen then keeps the services from the
   * request object.
   */
  OSSSelectedServicesSorted getApptRequestServices();
  /**
   * The services screen calls this on every note or concerns edit, on every services result and
   * before moving to the date step.
   */
  void setApptRequestServices(OSSSelectedServicesSorted selectedServices);

  /**
   * get the Date picked by the user, for originating booking and it's used for checking if date changed when re-schedule an appointment.
   */
  Date getOriginalApptDate();
  /**
   * Pairs with getOriginalApptDate; compared against the chosen date when rescheduling.
   */
  void setOriginalApptDate(Date dte);

  /**
   * Set the appointment date.
   */
  void setApptDate(Date date);
  /**
   * Selected Advisor for Re-schedule and originating book
   */
  OSSAdvisor getApptAdvisor();

  /**
   * Advisor selection. To be used Re-schedule originating booking
   */
  void setApptAdvisor(OSSAdvisor advisor);

  /**
   * get the original advisor
   */
  OSSAdvisor getOriginalAdvisor();

  /**
   * set the original advisor
   *
   * @param advisor
   */
  void setOriginalAdvisor(OSSAdvisor advisor);

  /**
   * get the nearest dealer
   */
  PelvizoDealer getNearestDealer();

  /**
   * get chosenDealerDepartment
   */
  OSSDealerDepartment getOssDealerDepartment();

  /**
   * Department dealer ID and other pilot flag details to be stored. To be used Re-schedule and originating booking
   */
  void setOssDealerDepartment(OSSDealerDepartment department);

  /**
   * get the predefined, preferred Dealer
   */
  PelvizoDealer getFavDealer();

  int getYMMBrand();

  String getYMMYear();

  String getYMMManufacturer();

  String getYMMModel();

  int getManufacturerId();

  boolean getSelectedVehicleYMMDetails();

  void setSelectedVehicleYMMDetailSet(boolean selectedVehicleYMMDetail);

  //Check if transmission engine and drive train data already set.
  boolean isTransmissionEngineDriveTrainDataSet();

  //Set value to flag to indicate the selected Transmission flow.
  void isEditTransmissionEngineDriveTrainData(boolean isTransmissionEngineDriveTrainData);

  String getTransmission();

  String getEngine();

  String getDriveTrain();

  /**
   * set transmission, engine and drivetrain data
   */
  void setTransmissionEngineDriveTrain(String transmission, String engine, String driveTrain);

  /**
   * Set current Users YMM
   */

  void setSelectVehicleYMMManufacturerYearModel(int brand, String year, String manufacturer, String model, int mfrId);

  OSSCustomer getOssCurrentUser();

  void setOssCurrentUser(OSSCustomer ossCurrentUser);
  /**
   * List of user vehicles preview
   */
  OSSCustomerPreview getOssCurrentUserPreview();
  /**
   * Vehicle selected from user
   */
  VehicleManagerInterface getUserSelectedVehicle();
  /**
   * @return - if we have an appointment id then this returns true
   */
  boolean isEditingAppointment();

  // Gets the request object for booking the appointment.
  OSSBookApptRequest getApptRequestObject();
  /**
   * Serialized into the intent that opens the services picker.
   */
  OSSVehicle getOssCurrentVehicle();
  void setOssCurrentVehicle(OSSVehicle ossCurrentVehicle);

  // Transportation option selected from the schedule screen.
  OSSTransportation getApptTransportationoption();
  void setApptTransportationOption(OSSTransportation transportationOption);

  // Original transportation for the already scheduled Appointment
  OSSTransportation getOriginalTransportationOption();
  void setOriginalTransportationOption(OSSTransportation transportationOption);

  /**
   * Just remove these fragments from back stack and display the activity, otherwise go back to respective fragment in a clean way.
   * @param fragmentStackToRemove array of fragments to remove from the stack
   */
  void removeFragmentToSpecificFragment(String[] fragmentStackToRemove, int tagCount);
  
  void showGenericErrorMessage(DialogInterface.OnClickListener callbackFunction);

  // Setting the request payload values
  void setApptRequestCustomer(OSSCustomer customer);
  void setApptRequestVehicle(OSSCustomerPreview.Vehicle vehicle);
  void setApptRequestMileage(OSSMileage mileage);
  /**
   * Written by the services screen on every change to the concerns field; an empty or null value
   * leaves that field blank when the screen is restored.
   */
  void setApptCustomerConcernsComment(String appCustomerConcernsComment);
  String getApptCustomerConcernsComment();
  /**
   * Pairs with getApptRequestedServicesSummary; the services screen may pass the summary it had
   * before a pending price request finishes.
   */
  void setApptRequestedServicesSummary(OSSServicesPriceSummary summary);
  String getAppointmentId();
  void confirmedAppointment();

}
